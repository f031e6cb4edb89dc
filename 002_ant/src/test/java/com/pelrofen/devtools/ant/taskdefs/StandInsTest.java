/*
 * Runs the PVCS, remote deploy and VAJ remote tasks against small Java programs that start
 * launches from the stubs.dir folder as child processes on a free loopback port. Each test writes
 * its files into a temporary folder, runs a task through a configured project or directly, and
 * checks files, log or output text and failure messages. The process from start is kept in standIn
 * and destroyed after each test.
 */
package com.pelrofen.devtools.ant.taskdefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Test;

import com.pelrofen.devtools.ant.AntTestSupport;

/**
 * The PVCS, remote deploy and VAJ remote tasks in Ant, against the stand-ins in stubs/.
 */
public class StandInsTest extends AntTestSupport {
	/**
	 * Holds the process from the latest start call so stopStandIn can destroy it.
	 */
	private Process standIn;

	@After
	public void stopStandIn() {
		if (standIn != null) {
			standIn.destroy();
		}
	}

	/** Starts a stand-in program on a free loopback port and answers the port. */
	private int start(String source) throws Exception {
		int port;
		// Binding port 0 gives a free port number; the socket is closed before the child process
		// is started so that process can bind the port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		String java = System.getProperty("java.home") + "/bin/java";
		// The java launcher runs the .java source file directly, with this test's class path and
		// the port as its only argument.
		standIn = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
			System.getProperty("stubs.dir") + "/" + source, String.valueOf(port)).inheritIO().start();
		// Tries to connect up to 300 times, 100 ms apart, so about 30 seconds, and answers the
		// port at the first connection that succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return port;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError(source + " did not start");
	}

	@Test
	public void pvcsGetterFetchesEveryArchiveFile() throws Exception {
		write("archive/a.txt", "a");
		write("archive/sub/deep/b.txt", "b");
		File stale = write("work/a.txt", "local");
		// The work file is dated a minute after now, newer than its archive, so
		// onlyCheckOutIfArchiveNewer must keep its local text.
		stale.setLastModified(System.currentTimeMillis() + 60000);
		configure("<target name=\"get\"><pvcsgetter pvcsarchive=\"${basedir}/archive\" workfiledir=\"${basedir}/work\""
			+ " onlyCheckOutIfArchiveNewer=\"true\" versionLabel=\"REL1\"/></target>"
			+ "<target name=\"nolabel\"><pvcsgetter pvcsarchive=\"${basedir}/archive\" workfiledir=\"${basedir}/work\" versionLabel=\"\"/></target>", "PVCSGetter");
		rule.executeTarget("get");
		assertEquals("b", read(new File(folder.getRoot(), "work/sub/deep/b.txt")));
		assertEquals("local", read(stale));
		// An empty versionLabel is expected to make the PVCS command fail.
		assertFails("nolabel", "Failed executing");
	}

	@Test
	public void pvcsPutterPutsIncludedWorkfiles() throws Exception {
		write("work/a.txt", "a");
		write("work/sub/b.txt", "b");
		write("work/sub/skip.log", "s");
		write("x.cfg", "");
		String root = folder.getRoot().getPath();
		configure("<target name=\"put\"><pvcsputter pvcsarchive=\"" + root + "/archive\" workfiledir=\"work\" comment=\"a change\" configfile=\"x.cfg\">"
			+ "<fileset dir=\"work\" excludes=\"**/*.log\"/></pvcsputter></target>"
			+ "<target name=\"badconfig\"><pvcsputter pvcsarchive=\"" + root + "/archive\" workfiledir=\"work\" configfile=\"none.cfg\">"
			+ "<fileset dir=\"work\"/></pvcsputter></target>", "PVCSPutter");
		rule.executeTarget("put");
		assertEquals("b", read(new File(root, "archive/sub/b.txt")));
		assertEquals("a", read(new File(root, "archive/a.txt")));
		// skip.log is excluded from the fileset, so it must be neither put nor named in the
		// output.
		assertFalse(new File(root, "archive/sub/skip.log").exists());
		String out = rule.getOutput();
		assertTrue(out, out.contains("b.txt) locked") && out.contains("b.txt) unlocked") && !out.contains("skip.log"));
		assertFails("badconfig", "Failed executing");
		// The output now holds only the badconfig run: b.txt is expected to be locked, but with
		// the config file missing nothing may be unlocked.
		assertTrue(rule.getOutput(), rule.getOutput().contains("b.txt) locked") && !rule.getOutput().contains("unlocked"));
	}

	@Test
	public void pvcsTaggerLabelsEveryArchiveFile() throws Exception {
		write("archive/a.txt", "a");
		write("archive/sub/b.txt", "b");
		configure("<target name=\"tag\"><pvcstagger pvcsarchive=\"" + folder.getRoot() + "/archive\" tag=\"REL1\"/></target>"
			+ "<target name=\"notag\"><pvcstagger pvcsarchive=\"archive\"/></target>"
			+ "<target name=\"badtag\"><pvcstagger pvcsarchive=\"" + folder.getRoot() + "/archive\" tag=\"\"/></target>", "PVCSTagger");
		rule.executeTarget("tag");
		assertTrue(rule.getOutput().contains("a.txt labelled REL1"));
		assertTrue(rule.getOutput().contains("sub/b.txt labelled REL1"));
		// notag leaves out the tag attribute and is refused by the task itself, while badtag gives
		// an empty tag and fails only when the command runs.
		assertFails("notag", "The tag parameter has not been set");
		assertFails("badtag", "Failed executing");
	}

	@Test
	public void remoteDeployCommandHasTheAgentDeployAndRun() throws Exception {
		// The script prints a line and then the byte count of the file passed as $1; app.zip holds
		// the 8 bytes of "zipbytes", hence the expected reply "deployed", "8", "exit code: 0".
		File script = write("deploy.sh", "echo deployed; wc -c < \"$1\"\n");
		File zip = write("app.zip", "zipbytes");
		File remote = folder.newFolder("remote");
		RemoteDeployCommand task = new RemoteDeployCommand();
		task.setProject(rule.getProject());
		task.setHostName("localhost");
		task.setPort(start("deploy-agent/DeployAgent.java"));
		task.setScriptFileName(script.getPath());
		task.setRemoteScriptFileLocation(remote + "/bin/deploy.sh");
		task.setZipFileName(zip.getPath());
		task.setRemoteZipFileLocation(remote + "/app.zip");
		task.setCommand("sh " + remote + "/bin/deploy.sh " + remote + "/app.zip");
		task.execute();
		assertEquals("deployed\n8\nexit code: 0", task.getReply());
		assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(remote, "app.zip").toPath()));
		// Once the agent process has ended, a second execute must fail with a communication error
		// that names the host.
		standIn.destroy();
		standIn.waitFor();
		assertTrue(assertThrows(BuildException.class, task::execute).getMessage()
			.contains("error encountered communicating to remote host [localhost]"));
	}

	@Test
	public void vajRemoteTasksCallTheTool() throws Exception {
		String url = "http://localhost:" + start("vaj-remote-tool/VAJRemoteTool.java") + "/tool";
		configure("<target name=\"load\"><vajremoteloadprojects remoteToolServletUrl=\"" + url + "\">"
			+ "<vajproject name=\"A\" version=\"1.0\"/><vajproject name=\"B b\" version=\"2.0\"/></vajremoteloadprojects></target>"
			+ "<target name=\"export\"><vajremoteexportproject remoteToolServletUrl=\"" + url + "\" packagePattern=\"com.a.*\" exportDebugInfo=\"true\">"
			+ "<vajproject name=\"A\" version=\"1.0\"/></vajremoteexportproject></target>"
			+ "<target name=\"exportall\"><vajremoteexportproject remoteToolServletUrl=\"" + url + "\"><vajproject name=\"A\" version=\"1.0\"/>"
			+ "</vajremoteexportproject></target>", "VAJRemoteLoadProjects", "VAJRemoteExportProject");
		rule.executeTarget("load");
		// The log joins the two load messages with no separator, so both must appear in order, and
		// the name "B b" must arrive with its space.
		assertTrue(rule.getLog(), rule.getLog().contains("Loaded project A version 1.0Loaded project B b version 2.0"));
		rule.executeTarget("export");
		assertTrue(rule.getLog(), rule.getLog().contains("Exported project A version 1.0 packages com.a.* resources true debuginfo true"));
		// Without packagePattern and exportDebugInfo the export is expected to use "*" and false,
		// with resources still true.
		rule.executeTarget("exportall");
		assertTrue(rule.getLog(), rule.getLog().contains("Exported project A version 1.0 packages * resources true debuginfo false"));
	}
}
