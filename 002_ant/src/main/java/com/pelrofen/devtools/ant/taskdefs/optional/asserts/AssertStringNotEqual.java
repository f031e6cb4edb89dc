/*
 * Passes unless expectedValue equals actualValue, and records the outcome in the result file.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import org.apache.tools.ant.BuildException;

/**
 * Task used to assert that two strings are not equal.
 */
public class AssertStringNotEqual extends AbstractAntAssert 
{
    private String expectedValue;
    private String actualValue;
    
    public void execute() throws BuildException 
    {
        boolean failStatus = false;
    
        if (expectedValue == null && actualValue == null)
        {
            throw new BuildException("Error: both expected and actual values are null");
        }

        // If only expectedValue is null the strings count as different and the check passes; the
        // same holds when only actualValue is null.
        if (this.expectedValue != null && this.expectedValue.equals(this.actualValue)) 
        {
            failStatus = true;
            log(getFailMessage());
        }
        else 
        {
            log(getPassMessage());
        }
    
        // failStatus is set only in the equal branch, so haltOnFail matters only then.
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
