package com.pelrofen.util.dom;

import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Prints a DOM node as XML text to a PrintWriter. A canonical writer leaves out the XML
 * declaration, so a lone element prints as just its tag.
 */
public class DOMWriter {
	private PrintWriter printWriter = null;
	private boolean canonical = false;
public DOMWriter() {
	this(false);
}
public DOMWriter(boolean canonical) {
	super();
	this.canonical = canonical;
}
public void print(Node node) throws IOException {
	try {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, canonical ? "yes" : "no");
		transformer.transform(new DOMSource(node), new StreamResult(printWriter));
	} catch (TransformerException e) {
		throw new IOException(e.toString());
	}
	printWriter.flush();
}
public void setPrintWriter(PrintWriter printWriter) {
	this.printWriter = printWriter;
}
}
