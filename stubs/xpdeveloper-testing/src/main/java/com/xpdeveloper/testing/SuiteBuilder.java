// Stand-in for the VisualAge test helper of this name (com.xpdeveloper.testing), which no registry serves.
package com.xpdeveloper.testing;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Builds a suite from the public static add*(TestSuite) methods of a class.
 */
public class SuiteBuilder {
public static Test buildTest(Class aClass) {
	TestSuite suite = new TestSuite(aClass.getName());
	Method[] methods = aClass.getMethods();
	for (int i = 0; i < methods.length; i++) {
		Method method = methods[i];
		Class[] parameters = method.getParameterTypes();
		if (method.getName().startsWith("add") && Modifier.isStatic(method.getModifiers())
			&& parameters.length == 1 && parameters[0] == TestSuite.class) {
			try {
				method.invoke(null, new Object[] {suite});
			} catch (Exception e) {
				throw new RuntimeException(method.getName() + ": " + e);
			}
		}
	}
	return suite;
}
}
