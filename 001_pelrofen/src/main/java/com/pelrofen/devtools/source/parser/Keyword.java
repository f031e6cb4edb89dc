/*
 * Holds Java keywords as shared constants; the private constructor means the constants declared
 * here are the only instances.
 */
package com.pelrofen.devtools.source.parser;

/**
 * A Java keyword.
 */
public class Keyword {
	public static final Keyword IMPORT = new Keyword("import"); //$NON-NLS-1$

	private String text;

private Keyword(String text) {
	super();
	this.text = text;
}
public String toString() {
	return text;
}
}
