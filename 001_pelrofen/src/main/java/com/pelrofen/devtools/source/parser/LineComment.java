package com.pelrofen.devtools.source.parser;

import java.util.StringTokenizer;

/**
 * This class represents a line comment in Java source.
 */
public class LineComment extends Comment {

public LineComment() {
	super();
	buffer.append("//"); //$NON-NLS-1$
}

/**
 * Reads up to and including the end of the line, or to the last token.
 */
void populateFrom(String firstToken, StringTokenizer tok) throws SyntaxException {
	if (firstToken != null) {
		buffer.append(firstToken);
	}
	boolean done = false;
	while (tok != null && !done && tok.hasMoreTokens()) {
		String temp = tok.nextToken();
		buffer.append(temp);
		done = "\n".equals(temp); //$NON-NLS-1$
	}
}
}
