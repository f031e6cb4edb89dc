package com.pelrofen.devtools.source.parser;

/**
 * Thrown when Java source does not read as the element expects.
 */
public class SyntaxException extends Exception {
public SyntaxException(String message) {
	super(message);
}
}
