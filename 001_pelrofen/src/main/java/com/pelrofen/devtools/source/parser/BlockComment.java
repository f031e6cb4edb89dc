package com.pelrofen.devtools.source.parser;

import java.util.StringTokenizer;

/**
 * This class represents a block comment in Java source.
 */
public class BlockComment extends Comment {

public BlockComment() {
	super();
	buffer.append("/*"); //$NON-NLS-1$
}

/**
 * Indicates whether this is a Javadoc block comment or not.
 */
public boolean isJavadoc() {
	String comment = toString();
	if (comment.startsWith("/**") && !comment.equals("/**/")) //$NON-NLS-1$ //$NON-NLS-2$
		return true;
	return false;
}

void populateFrom(String firstToken, StringTokenizer tok) throws SyntaxException {
	boolean done = false;
	// add the first token to the buffer now if there is one
	if (firstToken != null) {
		buffer.append(firstToken);
	}
	if (tok != null) {
		while (!done && tok.hasMoreTokens()) {
			String temp = tok.nextToken();
			if (("/".equals(temp)) && buffer.toString().endsWith("*") && (buffer.toString().length() > 2)) { //$NON-NLS-1$ //$NON-NLS-2$
				done = true;
			}
			buffer.append(temp);
		}
	}
	if (!done) {
		throw new SyntaxException("expected '*/'"); //$NON-NLS-1$
	}
}

}
