/*
 * Starts an embedded Jetty server on a free localhost port with BuildLoggerServlet under /buildlog
 * and AntRunnerServlet under /antrunner, serving a temporary webapp folder that holds a small
 * build file. The tests call the servlets over HTTP, run AntRunner directly with the ant command,
 * and run the RemoteAnt task in a project aimed at the running server. Each test gets a new
 * server, started before it and stopped after it.
 */
package com.pelrofen.devtools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.pelrofen.devtools.ant.servlet.AntRunnerServlet;

/**
 * The servlets in embedded Jetty, mapped and configured as web.xml does; RemoteAnt and
 * AntRunner against them and Debian's ant.
 */
public class ServletsTest extends AntTestSupport {
	/**
	 * Target ok echoes property x, so the output shows which value reached the build; target bad
	 * always fails with "boom".
	 */
	private static final String BUILD = "<project default=\"ok\"><target name=\"ok\"><echo message=\"ran ${x}\"/></target>"
		+ "<target name=\"bad\"><fail message=\"boom\"/></target></project>";
	private Server server;
	private File webapp;
	private File logs;
	private String base;

	@Before
	public void startJetty() throws Exception {
		webapp = folder.newFolder("webapp");
		logs = folder.newFolder("logs");
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(webapp.getPath());
		context.addServlet(BuildLoggerServlet.class, "/buildlog/*").setInitParameter("buildDirectory", logs.getPath());
		context.addServlet(AntRunnerServlet.class, "/antrunner/*").setInitParameter("ant", "ant");
		// Port 0 lets the system pick a free port, and the real port is read from the connector
		// once the server has started.
		server = new Server(new InetSocketAddress("localhost", 0));
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		write("webapp/build.xml", BUILD);
	}

	@After
	public void stopJetty() throws Exception {
		server.stop();
	}

	/** Answers the status code, then the body. */
	private String request(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		// Any status other than 200 comes back as the bare code, such as "404", with no body; for
		// 200 the content type is included so tests can check the charset.
		int status = connection.getResponseCode();
		if (status != 200) {
			return String.valueOf(status);
		}
		try (InputStream in = connection.getInputStream()) {
			return status + " " + connection.getContentType() + "\n" + new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Answers how many of this process's open file handles are on the file. */
	private static int openHandles(File file) throws Exception {
		int count = 0;
		// Reads the links under /proc/self/fd, which exist on Linux, and counts those that resolve
		// to the file's canonical path; a handle that closes while it is read throws and is
		// skipped.
		for (File handle : new File("/proc/self/fd").listFiles()) {
			try {
				count += Files.readSymbolicLink(handle.toPath()).equals(file.getCanonicalFile().toPath()) ? 1 : 0;
			} catch (java.io.IOException closed) {
			}
		}
		return count;
	}

	@Test
	public void buildLogKeepsLinesAndRefusesBadNames() throws Exception {
		assertTrue(request("PUT", "/buildlog/b1", "compile:\nBUILD SUCCESSFUL\n").startsWith("200"));
		assertEquals("200 text/plain;charset=iso-8859-1\ncompile:\nBUILD SUCCESSFUL\n", request("GET", "/buildlog/b1", null));
		// After the PUT and GET no handle on the log file may stay open; a missing log must give
		// 404, and a name holding "./" must give 403.
		assertEquals(0, openHandles(new File(logs, "b1")));
		assertEquals("404", request("GET", "/buildlog/none", null));
		assertEquals("403", request("GET", "/buildlog/x./y", null));
	}

	@Test
	public void antRunnerServletRunsBuildFiles() throws Exception {
		// Query parameters besides target and logger are expected to become properties, so x=y
		// shows as "ran y", and the timestamped logger adds "- at" to the result line.
		String out = request("GET", "/antrunner/build.xml?target=ok&x=y&logger=org.apache.tools.ant.listener.TimestampedLogger", null);
		assertTrue(out, out.startsWith("200 text/plain") && out.contains("ran y") && out.contains("BUILD SUCCESSFUL - at"));
		assertEquals("404", request("GET", "/antrunner/none.xml", null));
	}

	@Test
	public void antRunnerRunsAntAndFailsOnNonZeroExit() throws Exception {
		AntRunner runner = new AntRunner();
		runner.setExecutable("ant");
		runner.setBuildFile(new File(webapp, "build.xml"));
		runner.setTarget("ok");
		runner.addAntProperty("x", "z");
		runner.setLogger("org.apache.tools.ant.NoBannerLogger");
		// The log name has no folder, so the log is expected under logs/ beside the build file, as
		// the read below checks.
		runner.setUnqualifiedLogFileName("run.log");
		runner.setOutputStream(new ByteArrayOutputStream());
		runner.execute();
		assertTrue(read(new File(webapp, "logs/run.log")).contains("ran z"));
		runner.setTarget("bad");
		// A non-zero exit of the ant process must come back as a BuildException that names the
		// return code.
		assertTrue(assertThrows(BuildException.class, runner::execute).getMessage().contains("return code 1"));
		// A bare file name is found in the working folder, and its log goes to logs/ there.
		File bare = new File("bare-build.xml");
		File log = new File("logs", "run.log");
		Files.write(bare.toPath(), BUILD.getBytes("UTF-8"));
		try {
			runner.setAntBuildFilename(bare.getName());
			runner.setTarget("ok");
			runner.execute();
			assertTrue(read(log).contains("ran z"));
		} finally {
			// Both files sit in the test process's working folder, so they are deleted whether or
			// not the run passed.
			bare.delete();
			log.delete();
		}
	}

	@Test
	public void remoteAntReadsTheRemoteBuild() throws Exception {
		// RemoteAnt is expected to copy the remote build's output into this project's log, to fail
		// when the remote build fails, and to report the HTTP status when the build file is
		// missing.
		configure("<target name=\"ok\"><remoteant url=\"" + base + "/antrunner/build.xml?x=w\"/></target>"
			+ "<target name=\"bad\"><remoteant url=\"" + base + "/antrunner/build.xml?target=bad\"/></target>"
			+ "<target name=\"missing\"><remoteant url=\"" + base + "/antrunner/none.xml\"/></target>", "RemoteAnt");
		rule.executeTarget("ok");
		assertTrue(rule.getLog(), rule.getLog().contains("ran w"));
		assertFails("bad", "The remote Ant process failed!");
		assertFails("missing", "Invalid return code: 404");
	}
}
