/*
 * Logs PASS to the result file when file exists and FAIL otherwise, and throws on failure if
 * haltOnFail is set.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Task used to assert that a file exists.
 */
public class AssertFileExist extends AbstractAntAssert {

    private File file;

    public AssertFileExist()
    {
        super();
        taskName = "AssertFileExist";
    }
   
    public void execute() throws BuildException 
    {
        // An unset file is only noted as a warning in the result file; the task ends without
        // failing.
        if (this.file == null)
        {
            log("Warning: file is not set");
            return;
        }
  
        if (!this.file.exists())
        {
            log(getFailMessage());
        
            if (haltOnFail)
            {
               throw new BuildException(taskName + ": FAILED");
            }
        }
        else
        {
            log(getPassMessage());
        }
    }

    public void setFile(File newFile)
    {
        this.file = newFile;
    }
}
