/*
 * Serves and stores Ant build logs over HTTP under the directory named by the buildDirectory init
 * parameter, which init checks. Both GET and PUT map the request path to a file through
 * getLogFile. That method sets a 404 or 403 status and returns null when the path cannot be used.
 * GET streams an existing log as plain text. PUT appends the request body line by line, creating
 * the file if needed, and loads index.xml from the log's directory whenever a line reports a build
 * result.
 */
package com.pelrofen.devtools.ant;

import com.pelrofen.util.dom.ApplicationConfigurationException;
import com.pelrofen.util.dom.DocumentFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A servlet for logging ANT job info.
 * Two HTTP commands are supported...
 *
 * <pre>
 * GET /<buildname>
 *
 * GET a build log as plain text.
 *
 * PUT /<buildname>
 *
 * PUT a build log.
 * </pre>
 *
 */

public class BuildLoggerServlet extends javax.servlet.http.HttpServlet {
	/**
	 * Markers searched for in uploaded lines; Ant prints these words when a build ends.
	 */
	protected static final String BUILD_SUCCESSFUL = "BUILD SUCCESSFUL";
	protected static final String BUILD_FAILED = "BUILD FAILED";
	/**
	 * Root of all log paths; set once in init.
	 */
	protected File buildDirectory = null;
public BuildLoggerServlet() {
	super();
}
public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	// true means a missing file gets 404 instead of a new path.
	File logFile = getLogFile(request, response, true); // may write errors as a response...
	
	if(logFile != null) {
		response.setContentType("text/plain");

		BufferedReader reader = new BufferedReader(new FileReader(logFile));
		PrintWriter writer = response.getWriter();

		try {
			// Copies line by line, so line endings become the response writer's own.
			for(String line = reader.readLine(); line != null; line = reader.readLine())
				writer.println(line);
		} finally {
			reader.close();
		}
	}
}
public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	try {
		File logFile = getLogFile(request, response, false); // may write errors as a response...
		
		if(logFile != null) {
			BufferedReader reader = new BufferedReader(request.getReader());

		log("reader");

			// Append mode: repeated PUTs to the same name add to the log instead of replacing it.
			BufferedWriter writer =  new BufferedWriter(new FileWriter(logFile.getCanonicalPath(), true));

		log("writer");


			try {
				for(String line = reader.readLine(); line != null; line = reader.readLine()) {
					writer.write(line);
					writer.newLine();

					// Checked on every line, so the index is loaded as soon as a result line
					// arrives.
					if( (line.indexOf(BUILD_SUCCESSFUL) >= 0) || (line.indexOf(BUILD_FAILED) >= 0) )
						getIndex(logFile);
				}
			} finally {
				writer.close();
			}
		}
	} catch(IOException e) {
		// I/O and XML parse failures answer 500; a ServletException from getIndex passes on to the
		// container.
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	} catch(SAXException e) {
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
}
protected Document getIndex(File logFile) throws IOException, ServletException, SAXException {
	Document document = null;

	try {
		// index.xml sits in the same directory as the log, so each subdirectory has its own index.
		File parentDir = new File(logFile.getParent());
		File index = new File(parentDir, "index.xml");

		if(index.exists())
			document = com.pelrofen.util.dom.DocumentFactory.createDocumentFromFile(index);
		else
			document = com.pelrofen.util.dom.DocumentFactory.createEmptyDocument();
	} catch(com.pelrofen.util.dom.ApplicationConfigurationException e) {
		// Configuration errors from the DOM helper surface as ServletException.
		throw new ServletException(e.toString());
	}

	return document;
}
protected File getLogFile(HttpServletRequest request, HttpServletResponse response, boolean mustExist) throws ServletException, IOException {
	// The path after the servlet mapping, for example /nightly/run1.log.
	String buildFileName = request.getPathInfo();
	File logFile = null;

	if(buildFileName == null || buildFileName.length() == 0) {
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	} else {
		// check for "hacks"...

		if(buildFileName.indexOf("./") >= 0 || buildFileName.indexOf(".\\") >= 0) {
			// Any path containing ./ or .\ is refused, which covers .. segments as well as single
			// dot segments.
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		} else {
			if(buildFileName.startsWith("/")) {

				// Example: /nightly/run1.log becomes nightly/run1.log and, with separators
				// replaced, resolves to buildDirectory/nightly/run1.log.
				buildFileName = buildFileName.substring(1); // zap a preceding slash, if it exists (ugly "fix"
			}

			File logFileTest = new File(buildDirectory, buildFileName.replace('/', java.io.File.separatorChar));

			// Accepts an existing regular file, or a path not yet present when mustExist is false;
			// an existing directory gets 404 either way.
			if( (logFileTest.exists() && !logFileTest.isDirectory()) || (!mustExist && !logFileTest.exists()) ) 
				logFile = logFileTest;
			else
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	return logFile;
}
protected Element getStatsElement(Document document, File logFile) throws IOException {
	Element root = document.getDocumentElement();
	Element stats = null;
	String logFileName = logFile.getCanonicalPath();
	NodeList nodeList = root.getChildNodes();

	// Stops at the first direct child of the root tagged log whose file attribute equals the
	// canonical log path; returns null when none matches.
	for(int i = 0; stats == null && nodeList != null && i < nodeList.getLength(); ++i) {
		int type = nodeList.item(i).getNodeType();
		
		if(type == Node.ELEMENT_NODE) { // should be.. safe way, nonetheless...
			Element element = (Element) nodeList.item(i);
			String file = element.getAttribute("file");

			if("log".equals(element.getTagName()) && file.equals(logFileName))
				stats = element;
		}
	}

	return stats;
}
public void init() throws ServletException {
	String directoryName = getServletConfig().getInitParameter("buildDirectory");

	// A missing or empty parameter, or a path that is not an existing directory, makes the servlet
	// unavailable.
	if(directoryName == null || directoryName.length() == 0) {
		throw new UnavailableException(this, "Can't locate the directory in which we store build logs");
	} else {
		this.buildDirectory = new File(directoryName);

		if( ( ! buildDirectory.exists() ) || ( !buildDirectory.isDirectory() ) )
			throw new UnavailableException(this, "Directory name " + directoryName + " is invalid");
	}
}
protected void markStatusCompleted(Element statusElement, String status) throws ServletException {
	try {
		// Any status text containing BUILD FAILED counts as a failure; anything else, including
		// empty text, is recorded as success.
		if(status.indexOf(BUILD_FAILED) >= 0)
			statusElement.setAttribute("status", BUILD_FAILED);
		else
			statusElement.setAttribute("status", BUILD_SUCCESSFUL);

		// endTime is stored as milliseconds since the epoch.
		statusElement.setAttribute("endTime", String.valueOf(new java.util.Date().getTime()));
	} catch(DOMException e) {
		throw new ServletException(e.toString());
	}
}
protected void writeIndex(Document document, File logFile) throws IOException {

}
}
