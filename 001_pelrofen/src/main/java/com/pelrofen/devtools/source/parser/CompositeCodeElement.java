package com.pelrofen.devtools.source.parser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A code element made of parts (keywords, names, white space, comments, punctuation); its text
 * is the parts' text in order.
 */
public class CompositeCodeElement {
	protected Vector parts = new Vector();

public CompositeCodeElement() {
	super();
}
public void append(Object part) {
	parts.addElement(part);
}
public String toString() {
	StringBuffer buffer = new StringBuffer();
	for (Enumeration e = parts.elements(); e.hasMoreElements();) {
		buffer.append(e.nextElement());
	}
	return buffer.toString();
}
}
