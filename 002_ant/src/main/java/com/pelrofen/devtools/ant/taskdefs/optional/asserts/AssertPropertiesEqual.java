/*
 * Compares the values of two project properties looked up by name, after validateProperty has
 * checked each one.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import org.apache.tools.ant.BuildException;

/**
 * Task used to assert that two properties have equal values.
 */
public class AssertPropertiesEqual extends AbstractAntAssert
{
    private String propertyName1;
    private String propertyName2;
    
    public AssertPropertiesEqual()
    {
        super();
        taskName = "AssertPropertiesEqual";
    }

    public void execute() throws BuildException
    {
        if (propertyName1 == null || propertyName2 == null) 
        {
            throw new BuildException("Error: you need to specify both property names");
        }
    
        String property1Value = validateProperty(propertyName1);
        String property2Value = validateProperty(propertyName2);
        
        // With haltOnFail false, validateProperty only logs missing or empty values and returns
        // them. A null value fails here, but two empty values are equal and pass.
        if (property1Value != null && property1Value.equals(property2Value)) 
        {
            log(getPassMessage());
        } 
        else 
        {
            log(getFailMessage());
        
            if (haltOnFail)
            {
               throw new BuildException(getFailMessage());
            }
        }
    }
  
    public void setPropertyName1(String propertyName)
    {
        this.propertyName1 = propertyName;
    }
  
    public void setPropertyName2(String propertyName)
    {
        this.propertyName2 = propertyName;
    }

    /**
     * Reads a property value. An unset or empty value is logged as a failure and throws only when
     * haltOnFail is true; otherwise it is returned as found.
     */
    private String validateProperty(String propertyName) throws BuildException 
    {
        String propertyValue = getProject().getProperty(propertyName);
        
        if (propertyValue == null || propertyValue.equals(""))
        { 
            log(taskName + ": FAILED " + propertyName + " is null or has empty value");
            
            if (haltOnFail)
            {
               throw new BuildException(taskName + " FAILED ");
            }
        }
        
        return propertyValue;
    }
}
