package com.pelrofen.devtools.ant.taskdefs;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Environment;

/**
 * Launches an independent process.
 *
 * @ant.task category="utility"
 */
public class LaunchTask extends Task {

    /** Operating system we're running under */
    private String os;

    /** Working directory */
    private File dir;

    /** Whether to start the process with a new environment */
    protected boolean newEnvironment = false;

    /** Environment variables */
    private Environment env = new Environment();

    /** the command line description to be executed */
    protected Commandline cmdl = new Commandline();

    /** Wait for the process to end */
    private boolean waitForProcessToEnd = false;

    /**
     * Add an environment variable for the launched process.
     */
    public void addEnv(Environment.Variable var) {
        env.addVariable(var);
    }

    /**
     * Check that an executable is set and the working directory is valid.
     *
     * @exception BuildException if the task is not correctly configured.
     */
    protected void checkConfiguration() throws BuildException {
        // An executable is required. dir is optional, but when given it must exist and be a
        // directory.
        if (cmdl.getExecutable() == null) {
            throw new BuildException("no executable specified", location);
        }
        if (dir != null && !dir.exists()) {
            throw new BuildException(
                "The directory you specified does not exist");
        }
        if (dir != null && !dir.isDirectory()) {
            throw new BuildException(
                "The directory you specified is not a directory");
        }
    }

    /**
     * Add a command line argument.
     */
    public Commandline.Argument createArg() {
        return cmdl.createArgument();
    }

    /**
     * Launch the executable if the current OS is one of those specified.
     *
     * @exception BuildException if there is an error during task execution.
     */
    public void execute() throws BuildException {
        checkConfiguration();
        // Configuration is checked even when the OS filter then skips the launch.
        if (isValidOs()) {
            launch(prepareLauncher());
        }
    }

    /**
     * Return true if the operating system is one of those specified in
     * the build file.
     */
    protected boolean isValidOs() {
        // test if os match
        String myos = System.getProperty("os.name");
        log("Myos = " + myos, Project.MSG_VERBOSE);
        // This is a case-sensitive substring test of os.name within the os attribute. "Linux, Mac
        // OS X" accepts "Linux", but "Windows XP" rejects an os.name of "Windows". With no os set,
        // the task runs everywhere.
        if (os != null && os.indexOf(myos) < 0) {
            // this command will be executed only on the'os's specified in the
            // attribute incompatible with current os
            log("Not found in " + os, Project.MSG_VERBOSE);
            return false;
        }
        return true;
    }

    /**
     * Launch the process.
     */
    protected void launch(Launcher launcher) throws BuildException {

        try {
            launcher.setCommandline(cmdl.getCommandline());
            log("Now launching " + cmdl, Project.MSG_INFO);
            launcher.execute(waitForProcessToEnd);
        } catch (java.io.IOException e) {
            throw new BuildException("Execute failed: " + e, e, location);
        }
    }

    /**
     * Prepare the environment and working directory for the Exec once
     * the executable is resolved.
     */
    protected Launcher prepareLauncher() throws BuildException {

        // The default is stored back into the field, so a later execution of this instance reuses
        // the project base directory.
        if (dir == null) {
            dir = project.getBaseDir();
        }

        log(cmdl.toString(), Project.MSG_VERBOSE);
        Launcher launcher = new Launcher();
        launcher.setAntRun(project);

        launcher.setWorkingDirectory(dir);
        // May be null when no env elements were added. It is then passed on as null.
        String[] environment = env.getVariables();
        if (environment != null) {
            for (int i = 0; i < environment.length; i++) {
                log(
                    "Setting environment variable: " + environment[i],
                    Project.MSG_VERBOSE);
            }
        }
        launcher.setNewenvironment(newEnvironment);
        launcher.setEnvironment(environment);
        return launcher;
    }

    /**
     * Set the working directory.
     */
    public void setDir(File d) {
        this.dir = d;
    }

    /**
     * Set the executable to execute.
     */
    public void setExecutable(String value) {
        // Printed straight to standard output, outside the Ant log levels.
        System.out.println("executable=" + value);
        cmdl.setExecutable(value);
    }

    /**
     * Set whether to propagate the default environment or not.
     */
    public void setNewenvironment(boolean newenv) {
        newEnvironment = newenv;
    }

    /**
     * Set the operating system(s) on which this command must be executed.
     */
    public void setOs(String os) {
        this.os = os;
    }

    /**
     * Set whether the caller should wait for the launched process to end.
     * Defaults to false.
     */
    public void setWaitForProcessToEnd(boolean waitForProcessToEnd) {
        this.waitForProcessToEnd = waitForProcessToEnd;
    }
}
