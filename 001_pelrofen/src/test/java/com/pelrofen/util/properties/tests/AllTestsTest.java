package com.pelrofen.util.properties.tests;

import junit.framework.Test;
import junit.framework.TestCase;

/**
 * Runs the shipped AllTests suite in the build.
 */
public class AllTestsTest extends TestCase {
	public static Test suite() {
		return AllTests.suite();
	}
}
