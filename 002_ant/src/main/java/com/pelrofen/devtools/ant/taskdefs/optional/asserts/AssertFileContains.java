/*
 * Checks that some line of a file contains a given text, logs PASS or FAIL into the result file
 * and fails the build on a miss when haltOnFail is set.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Task used to assert that a file contains a given text.
 */
public class AssertFileContains extends AbstractAntAssert
{
    private File file;
    private String text;

    public AssertFileContains()
    {
        super();
        taskName = "AssertFileContains";
    }
   
    public void execute() throws BuildException 
    {
        // These argument checks throw whatever haltOnFail says.
        if (this.file == null) 
        {
            throw new BuildException("file is not set");
        }
        
        if (!this.file.exists()) 
        {
            throw new BuildException("file does not exist");
        }

        if (!this.file.canRead()) 
        {
            throw new BuildException("unable to read file " + this.file.getAbsolutePath());
        }

        if (text == null || text.equals("")) 
        {
            throw new BuildException("text to search must not be empty");
        }
        
        boolean textFound = searchForText();
        
        if (!textFound) 
        {
            // The failure is written to the result file before any throw, so the record exists
            // even when the build halts.
            log(getFailMessage());
            if (haltOnFail)
            {
               throw new BuildException(getFailMessage());
            }
        }
        else
        {
            log(getPassMessage());
        }
    }

    private boolean searchForText() throws BuildException 
    {
        boolean result = false;

        try 
        {
            FileReader fileReader = new FileReader(this.file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line = null;
                
            try
            {
                // Matching is per line, so a text that spans a line break never matches; the
                // search stops at the first hit.
                while ((line = bufferedReader.readLine()) != null) 
                {
                    if (line.indexOf(text) > -1) 
                    {
                        result = true;
                        break;
                    }
                }
            }
            finally
            {
                // Closed in finally, so the reader is released whether or not the text was found.
                bufferedReader.close();
                fileReader.close();
            }
        } catch (FileNotFoundException fe) {
            // Can still happen after the existence checks, for example when file names a
            // directory.
            throw new BuildException("BUILD FAILED: FileNotFoundException - " + fe.getMessage());
        } catch (IOException ie) {
          throw new BuildException("BUILD FAILED: IOException - " + ie.getMessage());
        }
        return result;
    }

  
  
    public void setFile(File newFile)
    {
        this.file = newFile;
    }

    public void setText(String newText)
    {
        this.text = newText;
    }
}
