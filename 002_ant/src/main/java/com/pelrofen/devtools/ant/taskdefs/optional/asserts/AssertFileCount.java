/*
 * Counts regular files under a directory tree, recursing into subdirectories, and compares the
 * total with expectedCount.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Task used to assert the number of files in a directory tree.
 */
public class AssertFileCount extends AbstractAntAssert
{
    /**
     * Kept as Integer so that null marks an unset attribute.
     */
    private Integer expectedCount;
    private File dir;
    
    public AssertFileCount() 
    {
        super();
        taskName = "AssertFileCount";
    }
    
    public void execute() throws BuildException 
    {
        if (this.dir == null) 
        {
            throw new BuildException("file not specified");
        }
    
        if (this.expectedCount == null) 
        {
            throw new BuildException("expectedCount not specified");
        }
    
        int count = 0;
        
        // A path naming a file counts as one. A missing path is neither file nor directory and
        // counts as zero, so expectedCount 0 passes for it.
        if (this.dir.isFile()) 
        {
            count = 1;
        } 
        else 
        {
            count = fileCount(this.dir);
        }
            
        if (this.expectedCount.intValue() == count) 
        {
            log(getPassMessage());
        } else 
        {
            log(getFailMessage());
            
            if (haltOnFail)
            {
                throw new BuildException(taskName + " failed");
            }
        }
    }


    private int fileCount(File inputFile) 
    {
        int result = 0;
        
        if (inputFile == null) 
        {
            return result;
        }
        
        // list() returns null for a non-directory or on an I/O error, which gives zero.
        String[] fileNames = inputFile.list();
        String path = inputFile.getPath() + File.separator;
        
        if (fileNames == null) 
        {
            return result;
        }
        
        for (int i = 0; i < fileNames.length; i++) 
        {
            File file = new File(path + fileNames[i]);
            if (file.isFile()) 
            {
                // Only files add to the count, not directories: a tree with a.txt, sub/b.txt and
                // sub/c.txt gives 3.
                result++;
            } 
            else if (file.isDirectory()) 
            {
                result += fileCount(file);    
            }
        }
    
    return result;
  }

  public void setDir(File newDir)
  {
      this.dir = newDir;
  }

  public void setExpectedCount(Integer count)
  {
      this.expectedCount = count;
  }
}
