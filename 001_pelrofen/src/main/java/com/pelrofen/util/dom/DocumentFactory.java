package com.pelrofen.util.dom;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Creates DOM documents, parsed from a file or new.
 */
public class DocumentFactory {
private DocumentFactory() {
	super();
}
public static Document createDocumentFromFile(File file) throws SAXException, IOException {
	return getDocumentBuilder().parse(file);
}
/**
 * A new document without a root element.
 */
public static Document createEmptyDocument() {
	return getDocumentBuilder().newDocument();
}
/**
 * A new document whose root element is called rootName.
 */
public static Document createDocumentWithRoot(String rootName) {
	Document document = createEmptyDocument();
	document.appendChild(document.createElement(rootName));
	return document;
}
protected static DocumentBuilder getDocumentBuilder() {
	try {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	} catch (ParserConfigurationException e) {
		throw new ApplicationConfigurationException(e.toString());
	}
}
}
