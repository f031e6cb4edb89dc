package com.pelrofen.devtools.source.parser;

import java.util.StringTokenizer;

/**
 * A comment in Java source; its text is kept in the buffer.
 */
public abstract class Comment {
	protected StringBuffer buffer = new StringBuffer();

public Comment() {
	super();
}
/**
 * Reads the rest of the comment, firstToken first, from the tokenizer.
 */
abstract void populateFrom(String firstToken, StringTokenizer tok) throws SyntaxException;

public String toString() {
	return buffer.toString();
}
}
