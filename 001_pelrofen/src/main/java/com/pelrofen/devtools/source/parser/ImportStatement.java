package com.pelrofen.devtools.source.parser;

import java.util.StringTokenizer;

/**
 * This class represents an import statement.
 */
public class ImportStatement extends CompositeCodeElement {

	//The name of this import statement
	private String name = null;

public ImportStatement() {
	super();
	parts.addElement(Keyword.IMPORT);
}
/**
 * Indicates whether the given object is equal to this import statement.
 */
public boolean equals(Object that) {
	if (that == null) {
		return false;
	} else {
		if ((this.getClass().getName().equals(that.getClass().getName())) == false) {
			return false;
		} else {
			if (this.name == null) {
				if (((ImportStatement)that).name == null) {
					return true;
				} else {
					return false;
				}
			} else {
				return this.name.equals(((ImportStatement)that).name);
			}
		}
	}
}
/**
 * @return java.lang.String
 */
public String getName() {
	return name;
}
/**
 * Populate this import statement using the contents of the given StringTokenizer.  Throws a SyntaxException
 * if the contents of the StringTokenizer are not as expected for an import statement.  Consumes a complete
 * import statement from the StringTokenizer.
 */
void populateFrom(StringTokenizer tok) throws SyntaxException {
	boolean importStatementComplete = false;
	// Reads until the first ';' after a name, leaving later tokens for the caller. If tokens run
	// out first, it returns without an exception.
	while (tok != null && tok.hasMoreElements() && importStatementComplete == false) {
		String temp = tok.nextToken();
		if (";".equals(temp)) { //$NON-NLS-1$
			// A ';' before any name is a syntax error.
			if (name == null) {
				throw new SyntaxException("Unexpected character ';' found"); //$NON-NLS-1$
			} else {
				parts.addElement(temp);
				importStatementComplete = true;
			}
		} else if (temp.equals("/") && tok.hasMoreTokens()) { //$NON-NLS-1$
			String nextTemp = tok.nextToken();
			if (nextTemp.startsWith("*")) //$NON-NLS-1$
			{
				Comment element = new BlockComment();
				this.append(element);
				element.populateFrom(nextTemp.substring(1), tok);
			} else if (nextTemp.startsWith("/")) //$NON-NLS-1$
			{
				Comment element = new LineComment();
				this.append(element);
				element.populateFrom(nextTemp.substring(1), tok);
			} else {
				SyntaxException e = new SyntaxException("Unexpected character '/' found"); //$NON-NLS-1$
				throw e;
			}
		} else if (temp.length() == 1 && Whitespace.getWhitespace(temp.charAt(0)) != null) {
			parts.addElement(Whitespace.getWhitespace(temp.charAt(0)));
		} else {
			// Only one name token is allowed; a second non-whitespace token before ';' is
			// rejected.
			if (name != null) {
				throw new SyntaxException(" " + temp); //$NON-NLS-1$
			} else {
				setName(temp);
				append(temp);
			}
		}
	}
}
/**
 * @param newName java.lang.String
 */
protected void setName(String newName) {
	//check for multiple (1 or more) names, eg. java.lang.*
	if (newName.endsWith(".*")) { //$NON-NLS-1$
		// Only wildcard imports are checked, e.g. "java.lang.*" checks "java.lang". "1a.*" fails
		// on its first character and "a.1b.*" fails on the digit after the dot. Other names are
		// stored unchecked.
		String temp = newName.substring(0, newName.length() - 2);
		char[] letters = temp.toCharArray();
		for (int count = 0; letters != null && count < letters.length; count++) {
			if (count == 0 && ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".indexOf(letters[count]) < 0)) //$NON-NLS-1$
			{
				throw new IllegalArgumentException("invalid character at the start of the package name: " + letters[count]); //$NON-NLS-1$
			} else if ((count > 0) && "1234567890".indexOf(letters[count])  >= 0 && (letters[count - 1] == '.')) { //$NON-NLS-1$
				throw new IllegalArgumentException("package name part cannot begin with a numeric"); //$NON-NLS-1$
			} else if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_1234567890.".indexOf(letters[count]) < 0) //$NON-NLS-1$
			{
				throw new IllegalArgumentException("invalid character in package name: " + letters[count]); //$NON-NLS-1$
			}
		}
		name = newName;
	} else {
		name = newName;
	}
}
}
