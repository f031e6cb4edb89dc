/*
 * Checks PropertiesManager.initializeBeanFrom against MockBean: one test sets every described
 * property from strings, the other shows that a property absent from the Properties keeps its
 * earlier value.
 */
package com.pelrofen.util.properties.tests;

import com.pelrofen.util.properties.PropertiesManager;
import com.xpdeveloper.testing.VajTestCase;

import java.math.BigDecimal;
import java.util.Properties;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestSuite;

public class TestPropertiesManager extends VajTestCase {
public TestPropertiesManager(String name) {
	super(name);
}
public static void main(java.lang.String[] args) {
    VajTestCase.start(new String[] {THIS.getName()});
}
public static Test suite() {
    return new TestSuite(THIS);
}
	/**
	 * Covers each conversion path: String for both names, Boolean for liar, BigDecimal for
	 * bankBalance and Integer for the int age.
	 */
	public void testInitializeFromProperties1() throws Exception {
		MockBean bean = new MockBean();
		Properties properties = new Properties();
		properties.put("lastName", "Smith");
		properties.put("firstName", "Jane");
		properties.put("liar", "true");
		properties.put("bankBalance", "3456.50");
		properties.put("age", "34");
		
		PropertiesManager.getInstance().initializeBeanFrom (bean, properties);
		Assert.assertEquals("last name", "Smith", bean.getLastName());
		Assert.assertEquals("first name", "Jane", bean.getFirstName());
		Assert.assertTrue("liar", bean.isLiar());
		Assert.assertEquals("bank balance", new BigDecimal ("3456.50"), bean.getBankBalance());
		Assert.assertEquals("age", 34L, bean.getAge());
	}
	public void testInitializeFromProperties2() throws Exception {
		MockBean bean = new MockBean();
		String firstName = "Lucas";
		// Set before initialization; with no firstName key in the Properties, initializeBeanFrom
		// must leave "Lucas" in place.
		bean.setFirstName (firstName);
		Properties properties = new Properties();
		properties.put("lastName", "Smith");
		properties.put("liar", "true");
		properties.put("bankBalance", "3456.50");
		properties.put("age", "34");
		
		PropertiesManager.getInstance().initializeBeanFrom (bean, properties);
		Assert.assertEquals("first name", firstName, bean.getFirstName());
	}

private static final Class THIS = TestPropertiesManager.class;
}
