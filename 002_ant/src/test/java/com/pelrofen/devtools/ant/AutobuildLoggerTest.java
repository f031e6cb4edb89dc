/*
 * Runs the ant command in a child process with AutobuildLogger as its logger, then reads the HTML
 * and XML reports it writes into the reports folder for two builds, one that succeeds and one that
 * fails. Each build is named by the cvs.tag property, and the combined reports are expected to
 * list the newest build first.
 */
package com.pelrofen.devtools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * AutobuildLogger as `ant -logger` uses it, in Debian's ant.
 */
public class AutobuildLoggerTest extends AntTestSupport {
	private int ant(String target, String tag, File reports) throws Exception {
		List<String> command = new ArrayList<>(List.of("ant", "-f", new File(folder.getRoot(), "build.xml").getPath(),
			"-logger", AutobuildLogger.class.getName(), "-Dautobuilder.log.dir=" + reports, "-Dcvs.tag=" + tag, target));
		// Each class path entry outside the Maven local repository is passed as "-lib entry" so
		// the child ant can load the logger; inserting at index 1 twice puts "-lib" before its
		// entry.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.contains(File.separator + ".m2" + File.separator)) {
				command.add(1, entry);
				command.add(1, "-lib");
			}
		}
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	@Test
	public void writesReportsAndKeepsAllBuilds() throws Exception {
		// The echo text holds escaped markup that the report must keep escaped; dist depends on
		// compile and then fails, so ant exits with 1.
		write("build.xml", "<project name=\"demo\"><target name=\"compile\"><echo message=\"a &lt; b &amp; c\"/></target>"
			+ "<target name=\"dist\" depends=\"compile\"><fail message=\"broken\"/></target></project>");
		File reports = new File(folder.getRoot(), "reports");
		assertEquals(0, ant("compile", "build-1", reports));
		assertEquals(1, ant("dist", "build-2", reports));
		String first = read(new File(reports, "build-1.html"));
		assertTrue(first, first.contains("Success") && first.contains("a &lt; b &amp; c") && first.contains("<b>compile:</b>"));
		for (String report : new String[] {"index.html", "build-2.html"}) {
			String text = read(new File(reports, report));
			assertTrue(text, text.contains("FAILED! [dist]") && text.contains("broken"));
		}
		String all = read(new File(reports, "allbuilds.html"));
		assertTrue(all, all.indexOf("build-2.html") > 0 && all.indexOf("build-2.html") < all.indexOf("build-1.html"));
		String xml = read(new File(reports, "allbuilds.xml"));
		assertTrue(xml, xml.indexOf("name=\"build-2\"") < xml.indexOf("name=\"build-1\"") && xml.contains("target=\"dist\""));
	}
}
