/*
 * Passes when the named property is set in the project, whatever its value.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import org.apache.tools.ant.BuildException;

/**
 * Task used to assert that a property exists.
 */
public class AssertPropertyExist extends AbstractAntAssert 
{
    private String propertyName;

    public AssertPropertyExist()
    {
        super();
        taskName = "AssertPropertyExist";
    }

    public void execute() throws BuildException
    {
        // A blank name is an error, not an assertion failure, and throws even with haltOnFail
        // false.
        if (propertyName == null || propertyName.equals(""))
        {
            throw new BuildException("Error property name must be specified");
        } 
    
        // Only null counts as missing, so a property set to an empty string passes, unlike in
        // AssertPropertiesEqual.
        if (this.getProject().getProperty(propertyName) != null)    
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

    public void setPropertyName(String newPropertyName)
    {
        this.propertyName = newPropertyName;
    }
}
