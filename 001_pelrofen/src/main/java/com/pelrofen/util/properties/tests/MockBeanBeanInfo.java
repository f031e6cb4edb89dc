/*
 * Describes MockBean to the JavaBeans Introspector, which finds this class by its name when
 * PropertiesManager.initializeBeanFrom asks for MockBean's bean info. getPropertyDescriptors
 * assembles five descriptors, each built from the exact getter and setter, falling back first to
 * findMethod's name-and-count search and then to the Introspector's naming convention. Event and
 * method lists are empty, and getAdditionalBeanInfo adds the superclass's info. Failures are
 * swallowed through handleException, so a lookup problem shows up as a null method or descriptor
 * rather than an exception.
 */
package com.pelrofen.util.properties.tests;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

/**
 * This object represents the BeanInfo class for MockBean
 */
public class MockBeanBeanInfo extends java.beans.SimpleBeanInfo {
/**
 * This method returns the property descriptor for the "age" property
 */
public PropertyDescriptor agePropertyDescriptor() 
{
	// Stays null if both descriptor constructions below throw; the outer catch then returns null,
	// leaving a null entry in getPropertyDescriptors' array.
	PropertyDescriptor aDescriptor = null;
	try
	{
		try  
		{
			Method aGetMethod = null;
			try 
			{
				Class[] aGetMethodParameterTypes = new Class[0];
				// Exact match on a no-argument getAge; if it is missing or not public, getMethod
				// throws and the catch falls back to findMethod.
				aGetMethod = getBeanClass().getMethod("getAge", aGetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aGetMethod = findMethod( getBeanClass(), "getAge", 0 );
			}
			
			Method aSetMethod = null;
			try 
			{
				// The setter takes a primitive int; PropertiesManager builds an Integer for it and
				// reflection unboxes it on invoke, so "34" becomes 34.
				Class[] aSetMethodParameterTypes = {Integer.TYPE};
				aSetMethod = getBeanClass().getMethod("setAge", aSetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aSetMethod = findMethod( getBeanClass(), "setAge", 1 );
			}
			
			// If this throws, for instance because getter and setter types disagree, the catch
			// rebuilds the descriptor from the bean class by the getAge/setAge naming convention.
			aDescriptor = new PropertyDescriptor("age", aGetMethod, aSetMethod);
		} 
		catch (Throwable exception) 
		{
			handleException(exception);
			aDescriptor = new PropertyDescriptor("age", getBeanClass());
		}
		// Marks the property bound; initializeBeanFrom does not read this flag.
		aDescriptor.setBound(true);
	}
	catch (Throwable exception)
	{
		handleException(exception);
	}
	return aDescriptor;
}
/**
 * This method returns the property descriptor for the "bankBalance" property
 */
public PropertyDescriptor bankBalancePropertyDescriptor() 
{
	PropertyDescriptor aDescriptor = null;
	try
	{
		try  
		{
			Method aGetMethod = null;
			try 
			{
				Class[] aGetMethodParameterTypes = new Class[0];
				aGetMethod = getBeanClass().getMethod("getBankBalance", aGetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aGetMethod = findMethod( getBeanClass(), "getBankBalance", 0 );
			}
			
			Method aSetMethod = null;
			try 
			{
				// BigDecimal has a public String constructor, so initializeBeanFrom turns
				// "3456.50" straight into this setter's argument.
				Class[] aSetMethodParameterTypes = {java.math.BigDecimal.class};
				aSetMethod = getBeanClass().getMethod("setBankBalance", aSetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aSetMethod = findMethod( getBeanClass(), "setBankBalance", 1 );
			}
			
			aDescriptor = new PropertyDescriptor("bankBalance", aGetMethod, aSetMethod);
		} 
		catch (Throwable exception) 
		{
			handleException(exception);
			aDescriptor = new PropertyDescriptor("bankBalance", getBeanClass());
		}
		aDescriptor.setBound(true);
	}
	catch (Throwable exception)
	{
		handleException(exception);
	}
	return aDescriptor;
}
/**
 * @return java.lang.reflect.Method
 * @param aClass java.lang.Class
 * @param methodName java.lang.String
 * @param parameterCount int
 */
public static Method findMethod(Class aClass, String methodName, int parameterCount) 
{
	try 
	{
		// getMethods lists public methods, inherited ones included; the first with the right name
		// and parameter count wins, so among overloads of equal arity the choice follows the
		// array's unspecified order.
		Method[] methods = aClass.getMethods();
		for (int index = 0; index < methods.length; index++) 
		{
			Method method = methods[index];
			if ( method.getParameterTypes().length != parameterCount ) continue;
			String name = method.getName();
			if ( name.equals( methodName ) ) return method;
		}
		return null;
	} 
	catch ( Throwable exception ) 
	{
		// Any failure, like no match, gives null, which the callers pass on to the
		// PropertyDescriptor constructor.
		return null;
	}
}
/**
 * This method returns the property descriptor for the "firstName" property
 */
public PropertyDescriptor firstNamePropertyDescriptor() 
{
	PropertyDescriptor aDescriptor = null;
	try
	{
		try  
		{
			Method aGetMethod = null;
			try 
			{
				Class[] aGetMethodParameterTypes = new Class[0];
				aGetMethod = getBeanClass().getMethod("getFirstName", aGetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aGetMethod = findMethod( getBeanClass(), "getFirstName", 0 );
			}
			
			Method aSetMethod = null;
			try 
			{
				// firstName and lastName take String, which initializeBeanFrom builds with
				// String's own String constructor, keeping the text unchanged.
				Class[] aSetMethodParameterTypes = {java.lang.String.class};
				aSetMethod = getBeanClass().getMethod("setFirstName", aSetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aSetMethod = findMethod( getBeanClass(), "setFirstName", 1 );
			}
			
			aDescriptor = new PropertyDescriptor("firstName", aGetMethod, aSetMethod);
		} 
		catch (Throwable exception) 
		{
			handleException(exception);
			aDescriptor = new PropertyDescriptor("firstName", getBeanClass());
		}
		aDescriptor.setBound(true);
	}
	catch (Throwable exception)
	{
		handleException(exception);
	}
	return aDescriptor;
}
/**
 * This method returns any additional bean information objects to augment the BeanInfo object which is being created.  The result is null if there is not any additional information.
 */
public BeanInfo[] getAdditionalBeanInfo() 
{
	BeanInfo superBeanInfo = null;
	Class superClass;
	try {
		// getBeanDescriptor may return null, which makes this call throw; the catch turns that
		// into null, meaning no extra info.
		superClass = getBeanDescriptor().getBeanClass().getSuperclass();
	} catch (Throwable exception){
		return null;
	}
	try {
		// Supplies the superclass's properties for the Introspector to merge with the five listed
		// here; an introspection failure simply drops them.
		superBeanInfo = Introspector.getBeanInfo( superClass );
	} catch (IntrospectionException exception) {
		superBeanInfo = null;
	}
	if (superBeanInfo != null) {
		BeanInfo ret[] = new BeanInfo[1];
		ret[0] = superBeanInfo;
		return ret;
	}
	return null;
}

/**
 * This method returns the MockBean bean class
 */
public static Class getBeanClass() 
{
	return MockBean.class;
}
/**
 * This method returns the name of the bean class
 */
public static String getBeanClassName() 
{
	return "com.pelrofen.util.properties.tests.MockBean";
}
/**
 * This method returns the bean descriptor for the MockBean bean class
 */
public BeanDescriptor getBeanDescriptor() 
{
	BeanDescriptor aDescriptor = null;
	try  {
		aDescriptor = new BeanDescriptor( MockBean.class );
	} catch (Throwable exception) {}
	return aDescriptor;
}
/**
 * This method returns event set descriptors to describe the set of events the Bean fires
 */
public EventSetDescriptor[] getEventSetDescriptors() 
{
	try  
	{
		// An empty array, unlike null, tells the Introspector the bean fires no events instead of
		// asking it to discover them.
		EventSetDescriptor[] aDescriptorList = {
		};
		return aDescriptorList;
	} 
	catch (Throwable exception) 
	{
		handleException(exception);
		return null;
	}
}
/**
 * This method returns descriptors to describe the bean methods
 */
public MethodDescriptor[] getMethodDescriptors() 
{
	try  
	{
		// Empty for the same reason: no methods are described, and none are discovered
		// automatically.
		MethodDescriptor[] aDescriptorList = {
		};
		return aDescriptorList;
	} 
	catch (Throwable exception) 
	{
		handleException(exception);
		return null;
	}
}
/**
 * This method returns property descriptors to describe the properties of the Bean
 */
public PropertyDescriptor[] getPropertyDescriptors() 
{
	try  
	{
		// Only these five properties, plus any from getAdditionalBeanInfo, reach
		// initializeBeanFrom; a setter not described here is never called.
		PropertyDescriptor[] aDescriptorList = {
			agePropertyDescriptor(), 
			bankBalancePropertyDescriptor(), 
			firstNamePropertyDescriptor(), 
			lastNamePropertyDescriptor(), 
			liarPropertyDescriptor()
		};
		return aDescriptorList;
	} 
	catch (Throwable exception) 
	{
		handleException(exception);
		return null;
	}
}
/**
 * Ignores the given exception.
 */
private void handleException(Throwable exception) {}
/**
 * This method returns the property descriptor for the "lastName" property
 */
public PropertyDescriptor lastNamePropertyDescriptor() 
{
	PropertyDescriptor aDescriptor = null;
	try
	{
		try  
		{
			Method aGetMethod = null;
			try 
			{
				Class[] aGetMethodParameterTypes = new Class[0];
				aGetMethod = getBeanClass().getMethod("getLastName", aGetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aGetMethod = findMethod( getBeanClass(), "getLastName", 0 );
			}
			
			Method aSetMethod = null;
			try 
			{
				Class[] aSetMethodParameterTypes = {java.lang.String.class};
				aSetMethod = getBeanClass().getMethod("setLastName", aSetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aSetMethod = findMethod( getBeanClass(), "setLastName", 1 );
			}
			
			aDescriptor = new PropertyDescriptor("lastName", aGetMethod, aSetMethod);
		} 
		catch (Throwable exception) 
		{
			handleException(exception);
			aDescriptor = new PropertyDescriptor("lastName", getBeanClass());
		}
		aDescriptor.setBound(true);
	}
	catch (Throwable exception)
	{
		handleException(exception);
	}
	return aDescriptor;
}
/**
 * This method returns the property descriptor for the "liar" property
 */
public PropertyDescriptor liarPropertyDescriptor() 
{
	PropertyDescriptor aDescriptor = null;
	try
	{
		try  
		{
			Method aGetMethod = null;
			try 
			{
				Class[] aGetMethodParameterTypes = new Class[0];
				// A boolean property's getter uses the is prefix, so the lookup names isLiar
				// rather than getLiar.
				aGetMethod = getBeanClass().getMethod("isLiar", aGetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aGetMethod = findMethod( getBeanClass(), "isLiar", 0 );
			}
			
			Method aSetMethod = null;
			try 
			{
				// Boolean.TYPE is primitive boolean; PropertiesManager maps it to Boolean and
				// builds new Boolean(value), so "true" sets it and any other string, such as
				// "yes", gives false.
				Class[] aSetMethodParameterTypes = {Boolean.TYPE};
				aSetMethod = getBeanClass().getMethod("setLiar", aSetMethodParameterTypes);
			} 
			catch (Throwable exception) 
			{
				handleException(exception);
				aSetMethod = findMethod( getBeanClass(), "setLiar", 1 );
			}
			
			aDescriptor = new PropertyDescriptor("liar", aGetMethod, aSetMethod);
		} 
		catch (Throwable exception) 
		{
			handleException(exception);
			aDescriptor = new PropertyDescriptor("liar", getBeanClass());
		}
		aDescriptor.setBound(true);
		// Attaches an empty array under the enumerationValues attribute key; initializeBeanFrom
		// ignores it.
		aDescriptor.setValue("enumerationValues", new Object[0]);
	}
	catch (Throwable exception)
	{
		handleException(exception);
	}
	return aDescriptor;
}
}
