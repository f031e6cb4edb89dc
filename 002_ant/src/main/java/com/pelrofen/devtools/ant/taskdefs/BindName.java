/*
 * Ant task that binds references into a JNDI naming context. Nested reference elements are created
 * in order by createReference, each a ReferenceType that supplies a javax.naming.Reference through
 * the Referenceable interface, with nested refAddr elements adding string addresses to it. execute
 * builds the JNDI environment from the task attributes, which default to the matching java.naming
 * system properties, opens an InitialContext and binds or rebinds each reference under its bind
 * name.
 */
package com.pelrofen.devtools.ant.taskdefs;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class BindName extends Task
{
	/**
	 * These defaults are read when the task object is created; a setter overrides them, and a
	 * factory still null at execute time makes the task fail.
	 */
	private String namingFactoryInitial =
		System.getProperty("java.naming.factory.initial");
	private String providerURL = System.getProperty("java.naming.provider.url");
	private String urlPackagePrefixes =
		System.getProperty("java.naming.factory.url.pkgs");
	private boolean rebind = false;
	/**
	 * Holds ReferenceType objects in the order Ant created the nested elements, which is also the
	 * order execute binds them in.
	 */
	private Vector references = new Vector();

	public ReferenceType createReference()
	{
		ReferenceType reference = new ReferenceType();
		references.addElement(reference);
		return reference;
	}

	public void execute() throws BuildException
	{
		if(namingFactoryInitial == null)
			throw new BuildException("You must set the initial context factory!");

		Properties environment = new Properties();
		environment.put("java.naming.factory.initial", namingFactoryInitial);
		// Provider URL and URL package prefixes are optional and left out of the environment when
		// unset.
		if(providerURL != null)
			environment.put("java.naming.provider.url", providerURL);
		if(urlPackagePrefixes != null)
			environment.put("java.naming.factory.url.pkgs", urlPackagePrefixes);
	
		try
		{
			Context context = new InitialContext(environment);
			log("Binding " + references.size() +
				" references into the naming context");
			for(Enumeration e = references.elements(); e.hasMoreElements(); )
			{
				ReferenceType reference = (ReferenceType)e.nextElement();
				String bindName = reference.getBindName();
				// A missing bind name stops the loop here after earlier references have already
				// been bound, so a failed run can leave part of the set bound.
				if(bindName == null)
					throw new BuildException("You must specify a bind name for all references");
				// rebind replaces any existing binding under the name; bind raises a
				// NamingException if the name is taken, which is wrapped as a BuildException
				// below.
				if(rebind)
					context.rebind(bindName, reference);
				else
					context.bind(bindName, reference);
			}
		}
		catch(NamingException e)
		{
			// Only the exception's text is carried into the BuildException.
			throw new BuildException(e.toString());
		}
	}

	public static void main(String[] args)
	{
		// test
		try
		{
			Project project = new Project();
			project.init();
			project.addTaskDefinition("bindname", BindName.class);
			BindName bindName = (BindName)project.createTask("bindname");
			bindName.setRebind(true);
			ReferenceType reference = bindName.createReference();
			reference.setBindName("fred");
			reference.setClassName("java.lang.Object");
			bindName.execute();
		}
		catch(BuildException e)
		{
			e.printStackTrace();
		}
	}

	public void setNamingFactoryInitial(String namingFactoryInitial)
	{
		this.namingFactoryInitial = namingFactoryInitial;
	}

	public void setProviderURL(String providerURL)
	{
		this.providerURL = providerURL;
	}

	public void setRebind(boolean rebind)
	{
		this.rebind = rebind;
	}

	public void setUrlPackagePrefixes(String urlPackagePrefixes)
	{
		this.urlPackagePrefixes = urlPackagePrefixes;
	}

	/**
	 * This class represents a reference to be bound into the naming tree.
	 * If no factory name is given then the reference only names the class
	 * of the object; otherwise a factory name and optionally a factory
	 * location are used.
	 */
	public class ReferenceType extends Task implements Referenceable
	{
		public RefAddrType createRefAddr()
		{
			RefAddrType refAddr = new RefAddrType();
			refAddrs.addElement(refAddr);
			return refAddr;
		}

		public String getBindName()
		{
			return bindName;
		}

		/**
		 * Builds the Reference from the attributes: a class name is required, and a factory
		 * location without a factory name is rejected. With both factory values the Reference gets
		 * class, factory and location; with only a factory name the location is null; otherwise it
		 * names just the class. For example, className java.lang.Object and no factory gives new
		 * Reference("java.lang.Object").
		 */
		public Reference getReference()
		{
			Reference reference = null;
			if(className == null)
				throw new BuildException("You must provide a class name for the reference");
			if(factoryLocation != null && factoryName == null)
				throw new BuildException("You must provide a factory name if you provide a factory location");
			if(factoryName != null && factoryLocation != null)
				reference = new Reference(className, factoryName, factoryLocation);
			else if(factoryName != null)
				reference = new Reference(className, factoryName, null);
			else
				reference = new Reference(className);
			// Addresses are added in the order the refAddr elements were created.
			for(int i = 0; i < refAddrs.size(); i++)
			{
				RefAddrType type = (RefAddrType)refAddrs.elementAt(i);
				reference.add(type.toRefAddr());
			}
			return reference;
		}

		public void setBindName(String bindName) { this.bindName = bindName; }
		public void setClassName(String className) { this.className = className; }
		public void setFactoryLocation(String factoryLocation) { this.factoryLocation = factoryLocation; }
		public void setFactoryName(String factoryName) { this.factoryName = factoryName; }

		public String bindName;
		public String className;
		public String factoryLocation;
		public String factoryName;
		public Vector refAddrs = new Vector();
	}

	public class RefAddrType extends Task
	{
		public void setName(String name) { this.name = name; }
		public void setValue(String value) { this.value = value; }

		/**
		 * Name and value are both required; the name becomes the address type of the resulting
		 * StringRefAddr.
		 */
		RefAddr toRefAddr()
		{
			if(name == null || value == null)
				throw new BuildException("refAddr elements require both a name and a value");
			return new StringRefAddr(name, value);
		}

		private String name = null;
		private String value = null;
	}
}
