/*
 * Passes when expectedValue equals actualValue, compared case-sensitively with equals.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import org.apache.tools.ant.BuildException;

/**
 * Task used to assert that two strings are equal.
 */
public class AssertStringEqual extends AbstractAntAssert
{
    private String expectedValue;
    private String actualValue;

    public AssertStringEqual() 
    {
        super();
        taskName = "AssertStringEquals";
    }

    public void execute() throws BuildException 
    {
        boolean failStatus = false;

        // Both unset is an error. If only expectedValue is null the check fails, and if only
        // actualValue is null equals returns false, so it fails too.
        if (this.expectedValue == null && this.actualValue == null) 
        {
            throw new BuildException("Error: both expected and actual values are null");
        }
  
        if (this.expectedValue != null && this.expectedValue.equals(this.actualValue)) 
        {
            log(getPassMessage());
        } 
        else 
        {
            failStatus = true;
            log(getFailMessage());
        }

        // The failure is logged first, so the result file records it even when the build halts.
        if (failStatus && haltOnFail) 
        {
            throw new BuildException(getFailMessage());
        }
    }

    public void setActualValue(String newActualValue)
    {
        this.actualValue = newActualValue;
    }

    public void setExpectedValue(String newExpectedValue)
    {
        this.expectedValue = newExpectedValue;
    }
}
