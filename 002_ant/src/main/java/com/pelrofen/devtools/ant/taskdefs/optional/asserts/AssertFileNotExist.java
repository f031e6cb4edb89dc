/*
 * Logs FAIL when file exists and PASS otherwise; an unset file stops the build regardless of
 * haltOnFail.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Task used to assert that a file does not exist.
 */
public class AssertFileNotExist extends AbstractAntAssert
{
    private File file = null;

    public void execute() throws BuildException 
    {
        if (this.file == null) 
        {
            throw new BuildException("file not specified");
        }
    
        if (this.file.exists()) 
        {
            log(getFailMessage());
            
            if (haltOnFail)
            {
                // With haltOnFail false, an existing file is only recorded and the build goes on.
                throw new BuildException(getFailMessage());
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
