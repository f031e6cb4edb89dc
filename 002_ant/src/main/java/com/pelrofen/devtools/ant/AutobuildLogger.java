/*
 * Turns Ant build events into HTML reports and a running build history. Log messages and target
 * headings pile up as HTML lines in messages. After each target and at the end of the build, the
 * whole list is rewritten to <cvs.tag>.html and to an auto-refreshing index.html. The first
 * targetStarted reads the project name, the output directory and the cvs.tag property, so the
 * report contents rely on at least one target having started. buildFinished appends the outcome,
 * stamps the end time and prepends an entry to allbuilds.xml, from which allbuilds.html is
 * regenerated.
 */
package com.pelrofen.devtools.ant;

import com.pelrofen.util.dom.DOMWriter;
import com.pelrofen.util.dom.DocumentFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AutobuildLogger extends DefaultLogger {
	/**
	 * Width the task prefix is right-aligned to; "[javac] " is 8 characters, so 4 spaces go in
	 * front of it.
	 */
	private static int LEFT_COLUMN_SIZE = 12;
	private Date start = null;
	/**
	 * Stays null until buildFinished, which is how writeHeader tells a running build from a
	 * finished one.
	 */
	private Date end = null;
	private String projectName = null;
	private File logFileLocation = null;
	private String cvsTagName = null;
	/**
	 * HTML lines in output order; never cleared, so each rewrite of a report contains the whole
	 * build so far.
	 */
	private Vector messages = new Vector();
	/**
	 * Target names in start order; a name's index here is also the anchor written before its
	 * heading.
	 */
	private Vector targets = new Vector();
	protected boolean failed = false;
	protected String mostRecentTarget = null;
	protected DateFormat formatter;
public AutobuildLogger() {
	super();
	// Keeps ERR, WARN and INFO messages; VERBOSE and DEBUG are dropped in messageLogged.
	this.msgOutputLevel = Project.MSG_INFO;
	// Time of day only, used in the target headings.
	this.formatter = new SimpleDateFormat("HH:mm:ss.SSS");
}
/**
 * Records the build result and writes the HTML reports and the build history.
 */
public void buildFinished(BuildEvent event) {
	Throwable throwable = event.getException();

	messages.addElement("");

	if( throwable == null ) {
		failed = false;
		messages.addElement("<b><font color=\"green\">BUILD SUCCESSFUL</font></b>");
	} else {
		failed = true;
		messages.addElement("<b><font color=\"red\">BUILD FAILED</font></b>");
		messages.addElement("");

		// The failing target, when the event carries one, replaces the last started target and
		// appears in the report heading and the history entry.
		if(event.getTarget() != null) {
			mostRecentTarget = event.getTarget().getName();
		}

		if( throwable instanceof BuildException ) {
			messages.addElement("" + throwable.toString());
			
			// The nested exception of a BuildException is added as its own line so the underlying
			// cause shows in the report.
			Throwable cause = ((BuildException)throwable).getException();

			if( cause != null ) {
				messages.addElement("" + cause.toString());
			}
		} else {
			messages.addElement("" + throwable.toString());
		}
	}

	// Set before writing so writeHeader shows the final status instead of In Progress and
	// writeAllBuilds has an end date.
	end = new java.util.Date();

	writeToFiles();
	writeAllBuilds();
}
/**
 * Remembers the start time of the build.
 */
public void buildStarted(BuildEvent event) {
	start = new Date();
}
/**
 * Escapes the HTML characters &lt;, &gt; and &amp;.
 */
protected String convertSpecialCharacters(String value) {
	StringBuffer buffer = new StringBuffer();
	// Delimiters come back as tokens, so each special character arrives alone: "a<b&c" yields a,
	// <, b, &, c and becomes a&lt;b&amp;c; an empty value gives an empty string.
	StringTokenizer tokenizer = new StringTokenizer(value, "<>&", true);

	while(tokenizer.hasMoreTokens()) {
		String token = tokenizer.nextToken();

		if("<".equals(token)) {
			buffer.append("&lt;");
		} else if(">".equals(token)) {
			buffer.append("&gt;");
		} else if("&".equals(token)) {
			buffer.append("&amp;");
		} else {
			buffer.append(token);
		}
	}

	return buffer.toString();
}
/**
 * Collects the message, prefixed with the task name, with HTML characters changed.
 *
 */
public void messageLogged(BuildEvent event) {
	// Lower numbers are more urgent in Ant, so this keeps messages at or above the level set in
	// the constructor.
	if (event.getPriority() <= msgOutputLevel) {
		String message = "";

		if (event.getTask() != null) {
			// Print the name of the task if we know it
			String name = event.getTask().getTaskName();

			// emacsMode, inherited from DefaultLogger, suppresses the task prefix entirely.
			if (!emacsMode)
			{
				String prefix = "[" + name + "] ";

				// When the prefix is 12 characters or longer the loop runs zero times and no
				// padding is added.
				for (int i = 0; i < (LEFT_COLUMN_SIZE - prefix.length()); i++) {
					message += " ";
				}

				message += prefix;
			}
		}

		message += event.getMessage();

		// Escaped so log text cannot break the markup around it inside the pre block.
		messages.addElement(convertSpecialCharacters(message));
	}
}
public void targetFinished(BuildEvent event) { 
	// Rewriting after every target lets index.html show progress while the build is still running.
	writeToFiles();
}
public void targetStarted(BuildEvent event) {
	Project project = event.getProject();

	// Only the first target initializes these project-wide settings.
	if( this.projectName == null ) {
		this.projectName = project.getName();

		String tmpDir = project.getProperty("autobuilder.log.dir");

		if( tmpDir != null ) {
			File tmp = new File(tmpDir);

			// autobuilder.log.dir is used when it is an existing directory or can be created; a
			// path naming an existing file, a failed mkdirs or a SecurityException leaves the
			// location unset.
			if( !tmp.exists() || tmp.isDirectory() ) {
				
				if(! tmp.exists() ) {
					try {
						if( tmp.mkdirs() )
							this.logFileLocation = tmp;
					} catch(SecurityException e) {}
				} else {
					this.logFileLocation = tmp;
				}
			}
		}

		if(this.logFileLocation == null) {
			// Otherwise reports go to the project's base directory.
			this.logFileLocation = project.getBaseDir();
		}

		this.cvsTagName = project.getProperty("cvs.tag");
	}

	Date now = new Date();

	mostRecentTarget = event.getTarget().getName();

	messages.addElement("");
	// The anchor is the count before adding, so the first target gets 0, matching the links
	// writeHeader builds from target indexes.
	messages.addElement("<a name=\"" + targets.size() + "\"></a>" + "<font color=\"#0000ff\">[" + formatter.format(now) + "]</font>" 
		+ "<b>" + mostRecentTarget + ":</b>" );
	targets.addElement(mostRecentTarget);
}
protected void writeAllBuilds() {
	Document document = null;
	
	try {
		File allbuilds = new File(logFileLocation, "allbuilds.xml");
		
		// An existing history is read back; otherwise a new one starts with an empty builds root.
		if(allbuilds.exists())
			document = com.pelrofen.util.dom.DocumentFactory.createDocumentFromFile(allbuilds);
		else
			document = com.pelrofen.util.dom.DocumentFactory.createDocumentWithRoot("builds");
		
		Element root = document.getDocumentElement();
		
		Element newBuild = document.createElement("build");
		
		// Prepending keeps the newest build first in the XML and therefore in the table rendered
		// below.
		if(root.hasChildNodes())
			root.insertBefore(newBuild, root.getFirstChild()); // newest ones have priority...
		else
			root.appendChild(newBuild);
			
		// The cvs.tag value also names the per-build report, so each history row links to
		// <tag>.html.
		newBuild.setAttribute("name", cvsTagName);
		newBuild.setAttribute("startDate", start.toString());
		newBuild.setAttribute("endDate", end.toString());
		newBuild.setAttribute("status", failed ? "FAILED!" : "Success");
		
		if(failed && mostRecentTarget != null)
			newBuild.setAttribute("target", mostRecentTarget);
		
		// Write this file back...

		com.pelrofen.util.dom.DOMWriter domWriter = new com.pelrofen.util.dom.DOMWriter();
		java.io.PrintWriter printWriter = new java.io.PrintWriter(new java.io.FileWriter(allbuilds));
		
		try {
			domWriter.setPrintWriter(printWriter);
			domWriter.print(document);
		} finally {
			printWriter.close();
		}
		
		// Now output HTML

		printWriter = new java.io.PrintWriter(new java.io.FileWriter(new File(logFileLocation, "allbuilds.html")));

		try {
			writeAllBuildsHeader(printWriter);

			// Matching elements come back in document order, so rows follow the newest-first order
			// set above.
			NodeList nodeList = root.getElementsByTagName("build");

			for(int i = 0; nodeList != null && i < nodeList.getLength(); ++i) {
				int type = nodeList.item(i).getNodeType();
				
				if(type == Node.ELEMENT_NODE) { // should be.. safe way, nonetheless...
					Element element = (Element) nodeList.item(i);

					printWriter.print("<tr>");
					printWriter.print("<td>");

					String name = element.getAttribute("name");

					if(name != null) {
						printWriter.print("<a href=\"" + name + ".html" + "\">" + name  + "</a>");
					}

					printWriter.println("</td><td><small>");

					if(name != null) {
						// Report links appear only for files that exist inside a directory named
						// after the build tag under the log location.
						File cvsTree = new File(logFileLocation, name);
						File changeLog  = new File(cvsTree, "changelog.html");
						if( changeLog.exists() ) {
							printWriter.print("<a href=\"" + name + "/" + "changelog.html" + "\">[Change Log]</a>" );
						}

						File pswJunit = new File(cvsTree, "plansponsor/junit/html/index.html");
						if( pswJunit.exists() ) {
							printWriter.print(" <a href=\"" + name + "/" + "plansponsor/junit/html/index.html" + "\">[PSW Junit]</a>" );
						}
						File pswCoverage = new File(cvsTree, "plansponsor/coverage/html/coverage.html");
						if( pswCoverage.exists() ) {
							printWriter.print(" <a href=\"" + name + "/" + "plansponsor/coverage/html/coverage.html" + "\">[PSW Coverage]</a>" );
						}


						File svcJunit = new File(cvsTree, "service/junit/html/index.html");
						if( svcJunit.exists() ) {
							printWriter.print(" <a href=\"" + name + "/" + "service/junit/html/index.html" + "\">[Service Junit]</a>" );
						}
						File svcCoverage = new File(cvsTree, "service/coverage/html/coverage.html");
						if( svcCoverage.exists() ) {
							printWriter.print(" <a href=\"" + name + "/" + "service/coverage/html/coverage.html" + "\">[Service Coverage]</a>" );
						}

					}

					printWriter.println("</small></td><td>");
					
					String status = element.getAttribute("status");

					if(status != null) {
						// Any status other than Success, ignoring case, is shown in red.
						if("Success".equalsIgnoreCase(status))
							printWriter.print("<font color=\"green\">");
						else
							printWriter.print("<font color=\"red\">");

						printWriter.print(status);

						String target = element.getAttribute("target");

						// A target is recorded only for failed builds, so successful rows show no
						// bracketed name.
						if(target != null && target.trim().length() > 0)
							printWriter.print(" [" + target + "]");
						
						printWriter.print("</font>");
					}
					
					printWriter.println("</td><td>");

					if(element.getAttribute("startDate") != null)
						printWriter.print(element.getAttribute("startDate"));
					
					printWriter.println("</td><td>");

					if(element.getAttribute("endDate") != null)
						printWriter.print(element.getAttribute("endDate"));

					printWriter.println("</td></tr>");
				}
			}

			writeAllBuildsFooter(printWriter);

		} finally {
			printWriter.close();
		}
	} catch(SAXException e) {
		// Parse and write failures reach Ant as a BuildException.
		throw new BuildException(e.toString());			
	} catch(IOException e) {
		throw new BuildException(e.toString());			
	}
}
protected void writeAllBuildsFooter(PrintWriter out) throws IOException {
	out.println("</table></body></html>");
}
protected void writeAllBuildsHeader(PrintWriter out) throws IOException {
	out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
	out.println("<html><head>");
	// The history page reloads every 30 seconds.
	out.println("<meta http-equiv=\"REFRESH\" content=\"30\"/>");
	out.println("<title>Autobuilder Old Results: " + this.projectName + "</title>");
	out.println("</head><body><a name=top></a>");
	out.println("<h1>Autobuilder: Old Results</h1>");
	out.println("<p><b>Project:</b> " + this.projectName + "</p>");
	out.println("<table><tr align=\"left\"><th>Past Results</th><th>Reports</th><th>Status</th><th>Start</th><th>End</th></tr>");
}
protected void writeFooter(PrintWriter out) throws IOException {
	out.println("</pre></body></html>");
}
protected void writeHeader(PrintWriter out, boolean autoRefresh) throws IOException {

    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
	out.println("<html><head>");

	if(autoRefresh)
		out.println("<meta HTTP-EQUIV=\"REFRESH\" CONTENT=30>");

	out.println("<title>Autobuilder: " + this.projectName + "</title>");
	out.println("</head><body><a name=top></a>");
	out.print("<h1>Autobuilder: ");

	// Three states: failed once end is set, success once end is set, or still running while end is
	// null during targetFinished writes.
	if(end != null && failed) {
		out.print("<font color=\"red\">FAILED! ");

		if(mostRecentTarget != null)
			out.println("[" + mostRecentTarget + "]");

		out.print("</font>");
	} else if(end != null)
		out.print("<font color=\"green\">Success</font>");
	else
		out.print("In Progress");
	
	out.println("</h1>");

	out.println("<table>");
	out.println("<tr><td><b>Project:</b></td><td>" + this.projectName + "</td></tr>");
	out.println("<tr><td><b>Time started:</b></td><td>" + start + "</td></tr>");

	if(end != null) {
		out.println("<tr><td><b>Time built:</b></td><td>" + end + "</td></tr>");
	}

	out.println("<tr><td><b>CVS tag:</b></td><td>" + this.cvsTagName + "</td></tr>");
	out.println("</table>");
	out.println("<p><a href=\"allbuilds.html\">Previous Results</a></p>");
	out.println("<p><b>Targets:</b> ");

	// These links point at the anchors numbered in targetStarted.
	for(int i = 0; i < targets.size(); ++i) {
		out.println( "<a href=\"#" + i + "\">" + targets.elementAt(i) + "</a>");
	}

	out.println("</p><hr />");
	// The messages are printed inside this pre block, which writeFooter closes.
	out.println("<pre>");
}
protected void writeToFile(String name, boolean autoRefresh) {
	PrintWriter out = null;
	
	try {
		// Each call truncates the file and rewrites it from the accumulated messages.
		out = new PrintWriter(new FileWriter(new File(logFileLocation, name)));

		writeHeader(out, autoRefresh);

		Enumeration enumeration = messages.elements();

		while(enumeration.hasMoreElements())
			out.println((String)enumeration.nextElement());

		writeFooter(out);
	} catch(IOException e) {
		// An IOException abandons this file without notice; the writer is still closed in finally
		// and the build continues.
		return;
	} finally {
		if( out != null )
			out.close();
	}
}
protected void writeToFiles() {
	// The per-build page does not refresh; index.html is the one that refreshes every 30 seconds.
	writeToFile(this.cvsTagName + ".html", false);
	writeToFile("index.html", true);
}
}
