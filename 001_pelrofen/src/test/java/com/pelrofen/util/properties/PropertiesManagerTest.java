/*
 * Tests PropertiesManager's resource lookup and bean filling, using a sample.properties resource
 * and MockBean.
 */
package com.pelrofen.util.properties;

import java.util.Properties;

import com.pelrofen.util.properties.tests.MockBean;

import junit.framework.TestCase;

public class PropertiesManagerTest extends TestCase {
	private PropertiesManager manager = PropertiesManager.getInstance();

	public void testGetPropertiesRelativeAbsoluteAndMissing() {
		// A relative name resolves against the given class's package, a name starting with "/" is
		// absolute, so any object can be passed, and a missing resource yields empty Properties.
		assertEquals("Jane", manager.getProperties(PropertiesManager.class, "sample.properties").getProperty("firstName"));
		assertEquals("Jane", manager.getProperties(this, "/com/pelrofen/util/properties/sample.properties").getProperty("firstName"));
		assertTrue(manager.getProperties(PropertiesManager.class, "missing.properties").isEmpty());
	}

	public void testBadValueThrows() {
		Properties properties = new Properties();
		// "abc" cannot become the int age, so initializeBeanFrom must throw.
		properties.put("age", "abc");
		try {
			manager.initializeBeanFrom(new MockBean(), properties);
			fail("age=abc was accepted");
		} catch (InitializeFromPropertiesException expected) {
		}
	}
}
