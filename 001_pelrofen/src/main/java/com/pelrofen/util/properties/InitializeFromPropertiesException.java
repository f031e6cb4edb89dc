package com.pelrofen.util.properties;

/**
 * Thrown when a bean cannot be filled from properties.
 */
public class InitializeFromPropertiesException extends Exception {
public InitializeFromPropertiesException(String message) {
	super(message);
}
}
