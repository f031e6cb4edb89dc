/*
 * Gathers the package's tests into one JUnit suite: suite() gives this class to
 * SuiteBuilder.buildTest, and main starts the VajTestCase runner with this class's name.
 */
package com.pelrofen.util.properties.tests;

import com.xpdeveloper.testing.SuiteBuilder;
import com.xpdeveloper.testing.VajTestCase;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests extends VajTestCase {



public AllTests(String name) {
	super(name);
}
public static void addTestPropertiesManager(TestSuite suite)
{
	suite.addTest(TestPropertiesManager.suite());
}
public static void main(java.lang.String[] args) 
{
    VajTestCase.start(new String[] {THIS.getName()});
}
public static junit.framework.Test suite() 
{
    return SuiteBuilder.buildTest(THIS);
}


private static final Class THIS = AllTests.class;
}
