// Stand-in for the VisualAge test helper of this name (com.xpdeveloper.testing), which no registry serves.
package com.xpdeveloper.testing;

import junit.framework.TestCase;
import junit.textui.TestRunner;

/**
 * A TestCase whose start runs the named test classes with JUnit's text runner.
 */
public class VajTestCase extends TestCase {
public VajTestCase(String name) {
	super(name);
}
/**
 * Runs each named class (its static suite(), or all its test methods) and prints the result.
 */
public static void start(String[] classNames) {
	TestRunner runner = new TestRunner();
	for (int i = 0; i < classNames.length; i++) {
		runner.doRun(runner.getTest(classNames[i]));
	}
}
}
