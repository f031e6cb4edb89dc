/*
 * Before each test, creates a CVS repository in a temporary folder, imports module m holding
 * a.txt, sub/s.txt and patches/README, and checks out working copies with the cvs command. The
 * Integrate task is run through its sync, prepare, applypatch and commit commands, with its input
 * prompt answered in code, and SmartCVSAdder is run over a fileset. Results are checked in the
 * working files, in repository ,v files and in cvs checkout and log output.
 */
package com.pelrofen.devtools.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

import com.pelrofen.devtools.ant.AntTestSupport;

/**
 * Integrate and SmartCVSAdder in Ant, on working copies of a CVS repository made with Debian's cvs.
 */
public class CvsTasksTest extends AntTestSupport {
	private File repository;

	private String cvs(File dir, String... args) throws Exception {
		// Builds "cvs -d repository" plus args, runs it in dir with error output merged, and fails
		// the test with that output when the exit code is not 0.
		String[] command = new String[args.length + 3];
		command[0] = "cvs";
		command[1] = "-d";
		command[2] = repository.getPath();
		System.arraycopy(args, 0, command, 3, args.length);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Before
	public void makeRepository() throws Exception {
		repository = folder.newFolder("repository");
		cvs(folder.getRoot(), "init");
		write("import/a.txt", "a\n");
		write("import/sub/s.txt", "s\n");
		write("import/patches/README", "patches\n");
		// cvs import takes the module name m, a vendor tag and a release tag, and reads the files
		// of the folder it runs in.
		cvs(new File(folder.getRoot(), "import"), "import", "-m", "start", "m", "vendor", "start");
	}

	private File checkout(String name) throws Exception {
		cvs(folder.getRoot(), "checkout", "-d", name, "m");
		return new File(folder.getRoot(), name);
	}

	/** Runs integrate with the command in the working copy, answering the prompt. */
	private void integrate(File workingCopy, String command, String answer) throws Exception {
		// The project is configured again on each call so a test can run several commands; then
		// its base directory is set to the working copy, and every input request gets the same
		// answer.
		configure("<target name=\"run\"><integrate command=\"" + command + "\" cvsRoot=\"" + repository + "\"/></target>", "Integrate");
		rule.getProject().setBasedir(workingCopy.getPath());
		rule.getProject().setInputHandler(request -> request.setInput(answer));
		rule.executeTarget("run");
	}

	private File prepareChange() throws Exception {
		File first = checkout("first");
		write("first/a.txt", "a changed\n");
		write("first/sub/s.txt", "s changed\n");
		// The answer ED1 names the change, so the patch is expected at patches/ED1.patch and the
		// commit log is expected to mention ED1.
		integrate(first, "prepare", "ED1");
		return first;
	}

	@Test
	public void syncRestoresChangesAndRemovesBackups() throws Exception {
		File copy = checkout("copy");
		write("copy/sub/s.txt", "local\n");
		integrate(copy, "sync", "");
		assertEquals("s\n", read(new File(copy, "sub/s.txt")));
		assertFalse(new File(copy, "sub/.#s.txt.1.1.1.1").exists());
	}

	@Test
	public void prepareCommitsThePatchOfTheChanges() throws Exception {
		prepareChange();
		String patch = cvs(folder.getRoot(), "-Q", "checkout", "-p", "m/patches/ED1.patch");
		// In context diff format changed lines start with "! ", so both edits must appear in the
		// committed patch.
		assertTrue(patch, patch.contains("! s changed") && patch.contains("! a changed"));
		configure("<target name=\"run\"><integrate command=\"prepare\"/></target>", "Integrate");
		assertFails("run", "You must specify the cvsRoot attribute.");
	}

	@Test
	public void applyPatchChangesTheSecondCopy() throws Exception {
		File second = checkout("second");
		prepareChange();
		integrate(second, "applypatch", "");
		assertEquals("a changed\n", read(new File(second, "a.txt")));
		assertEquals("s changed\n", read(new File(second, "sub/s.txt")));
	}

	@Test
	public void commitCommitsTheAppliedPatch() throws Exception {
		File second = checkout("second");
		prepareChange();
		integrate(second, "applypatch", "");
		integrate(second, "commit", "");
		assertEquals("s changed\n", cvs(folder.getRoot(), "-Q", "checkout", "-p", "m/sub/s.txt"));
		assertTrue(cvs(second, "log", "-N", "sub/s.txt").contains("ED1"));
	}

	@Test
	public void smartCvsAdderAddsNewFoldersAndRemovesDeletedFiles() throws Exception {
		File copy = checkout("copy");
		write("copy/top.txt", "t\n");
		write("copy/sub/deep/d.txt", "d\n");
		write("copy/new/n.txt", "n\n");
		write("copy/new/skip.log", "skip\n");
		new File(copy, "a.txt").delete();
		configure("<target name=\"add\"><smartcvsadder cvsroot=\"" + repository + "\" commit=\"true\" remove=\"true\">"
			+ "<fileset dir=\"" + copy + "\" excludes=\"**/*.log\"/></smartcvsadder></target>"
			+ "<target name=\"noroot\"><smartcvsadder/></target>", "SmartCVSAdder");
		rule.getProject().setBasedir(copy.getPath());
		rule.executeTarget("add");
		// Files cvs removes go to Attic, so deleted a.txt must be there; skip.log is excluded from
		// the fileset and must not be added.
		for (String added : new String[] {"top.txt,v", "sub/deep/d.txt,v", "new/n.txt,v", "Attic/a.txt,v"}) {
			assertTrue(added, new File(repository, "m/" + added).exists());
		}
		assertFalse(new File(repository, "m/new/skip.log,v").exists());
		assertFails("noroot", "The cvsroot parameter has not been set");
	}
}
