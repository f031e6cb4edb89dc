package com.pelrofen.util.dom;

/**
 * Thrown when the XML parser or serializer of this JVM cannot be set up.
 */
public class ApplicationConfigurationException extends RuntimeException {
public ApplicationConfigurationException(String message) {
	super(message);
}
}
