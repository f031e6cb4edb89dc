package com.pelrofen.devtools.ant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs small build files, written into a temporary folder, in Ant.
 */
public abstract class AntTestSupport {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public BuildFileRule rule = new BuildFileRule();

	protected File write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	protected String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Runs the target and checks that it fails with a message holding the given text.
	 */
	protected void assertFails(String target, String message) {
		String actual = assertThrows(BuildException.class, () -> rule.executeTarget(target)).getMessage();
		assertTrue(actual, actual.contains(message));
	}

	/**
	 * Configures the project from a build file whose targets are given, with the named task
	 * classes of com.pelrofen.devtools.ant.taskdefs defined.
	 */
	protected void configure(String targets, String... tasks) throws IOException {
		StringBuilder xml = new StringBuilder("<project name=\"test\" basedir=\".\">");
		for (String task : tasks) {
			xml.append("<taskdef name=\"").append(task.substring(task.lastIndexOf('.') + 1).toLowerCase())
				.append("\" classname=\"com.pelrofen.devtools.ant.taskdefs.").append(task).append("\"/>");
		}
		rule.configureProject(write("build.xml", xml + targets + "</project>").getPath());
		rule.getProject().setBasedir(folder.getRoot().getPath());
	}
}
