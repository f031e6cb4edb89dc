/*
 * Runs the eight assert tasks from one build file, all writing to results.txt. Target pass makes
 * every assert succeed. Target fail makes every assert fail with haltOnFail false and its own
 * failMessage, so the build keeps going. The test then counts the PASS lines, finds each FAILED
 * line, checks that the old contents were cleared, and confirms that halting works by default. A
 * last run without testResultFile expects antDefaultTestResults.txt in java.io.tmpdir.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.pelrofen.devtools.ant.AntTestSupport;

/**
 * The eight asserts, each passing once and failing once, writing to one result file.
 */
public class AssertsTest extends AntTestSupport {
	/**
	 * Each name is prefixed with optional.asserts. below to form the task list passed to
	 * configure.
	 */
	private static final String[] ASSERTS = {"AssertFileContains", "AssertFileCount", "AssertFileExist", "AssertFileNotExist",
		"AssertPropertiesEqual", "AssertPropertyExist", "AssertStringEqual", "AssertStringNotEqual"};

	@Test
	public void assertsWriteTheirResultsAndHaltOnFailure() throws Exception {
		File results = write("results.txt", "old run\n");
		write("dir/a.txt", "hello world\n");
		write("dir/sub/b.txt", "b\n");
		String pass = " testResultFile=\"results.txt\"";
		// The string leaves failMessage open, so each use appends its own name and the closing
		// quote.
		String fail = pass + " haltOnFail=\"false\" failMessage=\"";
		String[] tasks = new String[ASSERTS.length];
		for (int i = 0; i < ASSERTS.length; i++) {
			tasks[i] = "optional.asserts." + ASSERTS[i];
		}
		configure("<property name=\"one\" value=\"1\"/><property name=\"also\" value=\"1\"/><property name=\"two\" value=\"2\"/>"
			+ "<target name=\"pass\"><assertfilecontains append=\"false\" file=\"dir/a.txt\" text=\"world\"" + pass + "/>"
			+ "<assertfilecount dir=\"dir\" expectedCount=\"2\"" + pass + "/><assertfileexist file=\"dir/a.txt\"" + pass + "/>"
			+ "<assertfilenotexist file=\"dir/none\"" + pass + "/><assertpropertiesequal propertyName1=\"one\" propertyName2=\"also\"" + pass + "/>"
			+ "<assertpropertyexist propertyName=\"one\"" + pass + "/><assertstringequal expectedValue=\"a\" actualValue=\"a\"" + pass + "/>"
			+ "<assertstringnotequal expectedValue=\"a\" actualValue=\"A\"" + pass + "/></target>"
			+ "<target name=\"fail\"><assertfilecontains file=\"dir/a.txt\" text=\"moon\"" + fail + "contains\"/>"
			+ "<assertfilecount dir=\"dir\" expectedCount=\"3\"" + fail + "count\"/><assertfileexist file=\"dir/none\"" + fail + "exist\"/>"
			+ "<assertfilenotexist file=\"dir/a.txt\"" + fail + "notexist\"/><assertpropertiesequal propertyName1=\"one\" propertyName2=\"two\"" + fail + "propertiesequal\"/>"
			+ "<assertpropertyexist propertyName=\"none\"" + fail + "propertyexist\"/><assertstringequal expectedValue=\"a\" actualValue=\"b\"" + fail + "stringequal\"/>"
			+ "<assertstringnotequal expectedValue=\"a\" actualValue=\"a\"" + fail + "stringnotequal\"/></target>"
			+ "<target name=\"halt\"><assertstringequal expectedValue=\"a\" actualValue=\"b\"" + pass + "/></target>"
			+ "<target name=\"default\"><assertstringequal expectedValue=\"a\" actualValue=\"a\"/></target>", tasks);
		rule.executeTarget("pass");
		rule.executeTarget("fail");
		String text = read(results);
		// Splitting with limit -1 yields one more piece than there are matches, so subtracting one
		// counts the PASS lines; eight means every assert in target pass succeeded.
		assertEquals(text, 8, text.split("PASS:test-pass\n", -1).length - 1);
		for (String name : new String[] {"contains", "count", "exist", "notexist", "propertiesequal", "propertyexist", "stringequal", "stringnotequal"}) {
			assertTrue(text, text.contains("FAILED:test-fail: " + name + "\n"));
		}
		// The first assert in pass sets append false, so the old run text must be gone.
		assertTrue(text, !text.contains("old run"));
		assertFails("halt", "FAILED:test-halt");
		// The halt target sets no failMessage, so its line ends with a colon and two spaces.
		assertTrue(read(results).endsWith("FAILED:test-halt:  \n"));
		// Without a result file, results go to the machine's temporary folder.
		String temporaryFolder = System.getProperty("java.io.tmpdir");
		// Points tmpdir at the temporary folder so the default result file lands where it can be
		// read. The finally block restores the real value for later tests.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		try {
			rule.executeTarget("default");
		} finally {
			System.setProperty("java.io.tmpdir", temporaryFolder);
		}
		assertTrue(read(new File(folder.getRoot(), "antDefaultTestResults.txt")).contains("PASS:test-default"));
	}
}
