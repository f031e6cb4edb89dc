package com.pelrofen.devtools.ant.taskdefs;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.input.InputRequest;

/**
 * Asks the user for a value through the project's input handler, offering a default that an
 * empty answer takes, and sets the named property to the answer.
 */
public class Prompt extends Task {
	private String title = null;
	private String label = null;
	private String defaultValue = null;
	private String propertyName = null;

public void execute() throws BuildException {
	InputRequest request = new InputRequest(title + System.getProperty("line.separator") + label);
	request.setDefaultValue(defaultValue);
	getProject().getInputHandler().handleInput(request);
	String value = request.getInput();
	if ((value == null || value.trim().length() == 0) && defaultValue != null) {
		value = defaultValue;
	}
	getProject().setProperty(propertyName, value);
}
public void setDefaultValue(String defaultValue) {
	this.defaultValue = defaultValue;
}
public void setLabel(String label) {
	this.label = label;
}
public void setPropertyName(String propertyName) {
	this.propertyName = propertyName;
}
public void setTitle(String title) {
	this.title = title;
}
}
