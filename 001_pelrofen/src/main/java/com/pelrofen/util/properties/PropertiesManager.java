package com.pelrofen.util.properties;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Singleton that loads property resources and copies their values into writable bean properties
 * with matching names.
 */
public class PropertiesManager {
	//Default instance.
	private static PropertiesManager instance = new PropertiesManager();

	/**
	 * Always returns the one instance created when the class loads.
	 */
	public static synchronized PropertiesManager getInstance() {
		return instance;
	}

	private PropertiesManager() {
		super();
	}

	/**
	 * The path is resolved by Class.getResourceAsStream, relative to aClass's package unless it
	 * starts with '/'. A missing resource gives empty Properties, and a read error gives whatever
	 * was loaded so far. No exception is thrown.
	 */
	public Properties getProperties (Class aClass, String relativePath) {
		Properties properties = new Properties();
		try {
			InputStream in = aClass.getResourceAsStream(relativePath);
			if (in != null) {
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {}
		return properties;
	}

	/**
	 * Uses the object's runtime class, so a subclass resolves the path against its own package.
	 */
	public Properties getProperties (Object object, String relativePath) {
		return getProperties (object.getClass(), relativePath);
	}

	/**
	 * Only writable properties whose names are keys are set, and all others keep their values.
	 * Each value is built by the property type's public String constructor; primitives go through
	 * their wrapper, e.g. "34" for an int property becomes new Integer("34"), and a char takes a
	 * one-character value. If a later property fails, properties already set stay set.
	 */
	public void initializeBeanFrom (Object bean, Properties properties)
		throws InitializeFromPropertiesException
	{
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
			PropertyDescriptor[] pdescriptors = beanInfo.getPropertyDescriptors();
			for (int i = 0; pdescriptors != null && i < pdescriptors.length; i++) {
				if (pdescriptors[i].getWriteMethod() != null) {
					if (properties.containsKey(pdescriptors[i].getName())) {
						String value = properties.getProperty(pdescriptors[i].getName());
						Class propertyClass = pdescriptors[i].getPropertyType();
						if (propertyClass == int.class) {
							propertyClass = Integer.class;
						} else if (propertyClass == short.class) {
							propertyClass = Short.class;
						} else if (propertyClass == double.class) {
							propertyClass = Double.class;
						} else if (propertyClass == float.class) {
							propertyClass = Float.class;
						} else if (propertyClass == byte.class) {
							propertyClass = Byte.class;
						} else if (propertyClass == char.class) {
							propertyClass = Character.class;
						} else if (propertyClass == boolean.class) {
							propertyClass = Boolean.class;
						} else if (propertyClass.isPrimitive()) {
							throw new InitializeFromPropertiesException(
								"unsupported primitive property type: " + propertyClass.getName());
						}
						// A type without a public String constructor raises NoSuchMethodException.
						// A constructor failure, such as a bad number, arrives as
						// InvocationTargetException. Both are rethrown as
						// InitializeFromPropertiesException.
						// Character has no String constructor, so a char takes the value's one character.
						Object argument;
						if (propertyClass == Character.class && value.length() == 1) {
							argument = Character.valueOf(value.charAt(0));
						} else {
							Constructor constructor = propertyClass.getConstructor(new Class[] {String.class});
							argument = constructor.newInstance(new Object[] {value});
						}
						pdescriptors[i].getWriteMethod().invoke(bean, new Object[] {argument});
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new InitializeFromPropertiesException(e.toString());
		} catch (InstantiationException e) {
			throw new InitializeFromPropertiesException(e.toString());
		} catch (IntrospectionException e) {
			throw new InitializeFromPropertiesException(e.toString());
		} catch (InvocationTargetException e) {
			throw new InitializeFromPropertiesException(e.toString());
		} catch (NoSuchMethodException e) {
			throw new InitializeFromPropertiesException(e.toString());
		}
	}
}
