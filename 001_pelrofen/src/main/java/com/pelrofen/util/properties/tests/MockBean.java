/*
 * JavaBean with get, is and set accessors for five properties of type String, boolean, BigDecimal
 * and int, passed to PropertiesManager.initializeBeanFrom by the properties tests; each getter
 * returns just what its setter last stored.
 */
package com.pelrofen.util.properties.tests;

import java.math.BigDecimal;

/**
 * The bean that TestPropertiesManager fills; MockBeanBeanInfo describes it.
 */
public class MockBean {
	/**
	 * Until a setter runs, the getters return these starting values: null for the names and
	 * balance, false for liar, 0 for age.
	 */
	private String lastName = null;
	private String firstName = null;
	private boolean liar = false;
	private BigDecimal bankBalance = null;
	private int age = 0;
public MockBean() {
	super();
}
public int getAge() {
	return age;
}
public BigDecimal getBankBalance() {
	return bankBalance;
}
public String getFirstName() {
	return firstName;
}
public String getLastName() {
	return lastName;
}
public boolean isLiar() {
	return liar;
}
public void setAge(int age) {
	this.age = age;
}
public void setBankBalance(BigDecimal bankBalance) {
	this.bankBalance = bankBalance;
}
public void setFirstName(String firstName) {
	this.firstName = firstName;
}
public void setLastName(String lastName) {
	this.lastName = lastName;
}
public void setLiar(boolean liar) {
	this.liar = liar;
}
}
