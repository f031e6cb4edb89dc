/*
 * Base for the assertion tasks, which report PASS or FAIL lines into a result file rather than the
 * normal Ant log. The constructor makes sure a default result file exists in the system temp
 * directory, and setTestResultFile can point elsewhere. The asserts in this package throw on a
 * failed check only when haltOnFail is true.
 */
package com.pelrofen.devtools.ant.taskdefs.optional.asserts;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Echo;

/**
 * Base Class for assert Ant Tasks
 */
public abstract class AbstractAntAssert extends Task
{     
    // There must be a concrete taskName in all subclasses for logging.
    protected String taskName = "Abstract Ant Assert";
    /**
     * Defaults to a single space, so the fail message never shows null when no message is set.
     */
    protected String userDefinedFailMessage = " ";
    protected boolean haltOnFail = true;
    protected File testResultFile;
    protected boolean append = true;
    private String LINE_SEPARATOR = System.getProperty("line.separator");

    public AbstractAntAssert()
    {
        File testResultDir = new File(System.getProperty("java.io.tmpdir"));

        if (!testResultDir.exists()) 
        {
            testResultDir.mkdirs();
        }

        this.testResultFile = new File(testResultDir, "antDefaultTestResults.txt");

        if (!testResultFile.exists()) 
        {
            try
            {
                // Creates an empty result file; an error here is only printed, and construction
                // goes on.
                new FileWriter(testResultFile).close();
            }
            catch (IOException ioe)
            {
                System.out.println(ioe);
            }
        }
    }

    protected String getFailMessage()
    {   
        // For project build, target test and message x this gives 'FAILED:build-test: x' followed
        // by a line separator.
        return "FAILED:" + project.getName() + "-" + getOwningTarget() + ": " + userDefinedFailMessage + LINE_SEPARATOR;        
    }

    protected String getPassMessage()
    {
        return "PASS:" + project.getName() + "-" + getOwningTarget() + LINE_SEPARATOR;
    }

    @Override
    public void log(String msg)
    {
        // Every log call goes through Echo into testResultFile. With append false each call
        // overwrites the file, leaving only the latest message.
        Echo echo  = new Echo();
        echo.setAppend(this.append);
        echo.setFile(this.testResultFile);
        echo.setMessage(msg);
        echo.execute();
    }

    public void setAppend(boolean newAppend)
    {
        this.append = newAppend;
    }

    public void setFailMessage(String newMessage)
    {
        this.userDefinedFailMessage = newMessage;
    }

    public void setHaltOnFail(boolean newHaltOnFail)
    {
        this.haltOnFail = newHaltOnFail;
    }

    public void setTestResultFile(File newTestResultFile)
    {
        this.testResultFile = newTestResultFile;
    }
}
