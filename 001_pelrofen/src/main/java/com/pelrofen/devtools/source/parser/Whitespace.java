package com.pelrofen.devtools.source.parser;

/**
 * A white space character in Java source: space, tab, carriage return or line feed.
 */
public class Whitespace {
	private static final String CHARACTERS = " \t\r\n"; //$NON-NLS-1$
	private static final Whitespace[] ELEMENTS = {
		new Whitespace(' '), new Whitespace('\t'), new Whitespace('\r'), new Whitespace('\n') };

	private char character;

private Whitespace(char character) {
	super();
	this.character = character;
}
/**
 * The element for the given character, or null when it is not white space.
 */
public static Whitespace getWhitespace(char character) {
	int index = CHARACTERS.indexOf(character);
	return index < 0 ? null : ELEMENTS[index];
}
public String toString() {
	return String.valueOf(character);
}
}
