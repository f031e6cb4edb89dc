/*
 * Launches Ant as a separate process and treats a non-zero exit code as a failed build. Callers
 * first set the build file, since setTarget refuses to run before it. They may then set a target,
 * a logger, a log file name and -D properties, and finally call execute. execute turns that state
 * into a command line and runs it through Ant's Execute, with a stream handler that defaults to
 * the console. The log path combines a logs directory beside the build file, created on demand,
 * with the unqualified name.
 */
package com.pelrofen.devtools.ant;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.types.Commandline;

public class AntRunner {
	private File buildFile = null;
	private String fieldTarget = null;
	private String logFilename = null;
	/**
	 * Name/value pairs passed as -D arguments; the Hashtable gives them no defined order on the
	 * command line, and adding a name again keeps only the last value.
	 */
	private java.util.Hashtable properties = new java.util.Hashtable();
	private org.apache.tools.ant.taskdefs.PumpStreamHandler streamHandler = null;
	private String executable = null;
	private String logger = null;
public AntRunner() {
	super();
}
public void addAntProperty(String name, String value) {
	properties.put(name, value);
}
/**
 * Runs Ant as an external process with the configured build file, target, logger and properties.
 */
public void execute() throws BuildException {
	Commandline cmd = new Commandline();
	File buildFile = getBuildFile(); // This starts out null...
	
	// Checked before the command is built, so no process is ever started without a -f argument.
	if( buildFile == null ) {
		throw new IllegalStateException("The build file has not been specified");
	}

	try {
		// Example: with target "dist" and property cvs.tag=T1 the command becomes ant.bat -f
		// <canonical build path> dist -Dcvs.tag=T1, with -logfile and -logger pairs placed before
		// the target when those are set.
		cmd.setExecutable(getExecutable());
		cmd.createArgument().setValue("-f");
		cmd.createArgument().setValue(buildFile.getCanonicalPath());

		if (getLogFilename() != null) {
			cmd.createArgument().setValue("-logfile");
			cmd.createArgument().setValue(getLogFilename());
		}

		if (getLogger() != null) {
			cmd.createArgument().setValue("-logger");
			cmd.createArgument().setValue(getLogger());
		}

		String target = getTarget();

		// A null or blank target adds no argument, so Ant runs the build file's default target.
		if (target != null && target.trim().length() > 0) {
			cmd.createArgument().setValue(target);
		}

		Enumeration e = properties.keys();

		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = (String) properties.get(name);

			cmd.createArgument().setValue("-D" + name + "=" + value);
		}

		Execute exe = new Execute(getStreamHandler());
		
		exe.setCommandline(cmd.getCommandline());

		// Blocks until the process ends; the exit code is the only success signal checked.
		int returnValue = exe.execute();

		if (returnValue != 0) {
			throw new BuildException("AntRunner failed with return code " + returnValue);
		}
	} catch (IOException e) {
		// A failure resolving the canonical build or log path, or starting the process, reaches
		// the caller as a BuildException, just like a failed build.
		throw new BuildException(e.toString());
	}
}
public File getBuildFile() {
	return buildFile;
}
public String getExecutable() {
	// Falls back lazily to ant.bat; setExecutable(null) brings the default back on the next call.
	if (executable == null) {
		executable = "ant.bat";
	}

	return executable;
}
public File getLogDirectory() {
	File build = getBuildFile();
	File log = null;
	
	// Without a build file there is no log directory and null is returned, which makes
	// getLogFilename return null.
	if(build != null) {
		File parent = build.getAbsoluteFile().getParentFile();

		log = new File(parent, "logs"); // use the Ant logs directory by default...

		try {
			// Falls back to the build file's own directory when logs cannot be created, exists as
			// a plain file, or access is denied.
			if( ! log.exists() ) {
				// if it cannot be made, we return parent
				if( ! log.mkdir() )
					log = parent;
			} else if( !log.isDirectory() ) {
				log = parent;
			}
		} catch(SecurityException e) {
			log = parent;
		}
	} 
	
	return log; // may be null
}
public String getLogFilename() throws IOException {
	String logFilename = null;

	File logDir = getLogDirectory();

	String unqualifiedLogFilename = getUnqualifiedLogFileName();

	// Needs both a directory and a non-blank name, otherwise null is returned and execute omits
	// -logfile; a build at C:\p\build.xml with name run.log gives C:\p\logs\run.log.
	if (logDir != null && unqualifiedLogFilename != null && unqualifiedLogFilename.trim().length() > 0) {
		File logFile = new File(logDir, unqualifiedLogFilename);

		logFilename = logFile.getCanonicalPath();
	}

	return logFilename;
}
public String getLogger() {
	return logger;
}
/**
 * DONT allow null handler...
 */
protected org.apache.tools.ant.taskdefs.PumpStreamHandler getStreamHandler() {
	// Created on first use, so output goes to this process's stdout and stderr unless
	// setOutputStream was called before execute.
	if(streamHandler == null)
		streamHandler = new org.apache.tools.ant.taskdefs.PumpStreamHandler(System.out, System.err);

	return streamHandler;
}
public String getTarget() {
	return fieldTarget;
}
public String getUnqualifiedLogFileName() {
	return logFilename;
}
/**
 * Sample run that sets a file, a target and one property, and prints any failure's stack trace.
 */
public static void main(String[] args) {
	try {
		AntRunner antRunner = new AntRunner();
		
		antRunner.setAntBuildFilename("D:\\apps\\clients\\example\\project\\build.xml");
		antRunner.setTarget("blah");
		antRunner.addAntProperty("cvs.tag", "blah");
		antRunner.execute();
	} catch(Exception e) {
		e.printStackTrace();
	}
}
public void setAntBuildFilename(String antBuildFilename) {
	// Rejects null or blank names; setBuildFile then demands an existing file that is not a
	// directory.
	if( antBuildFilename == null || antBuildFilename.trim().length() <= 0 )
		throw new IllegalArgumentException("The ant build file cannot be set to null");

	setBuildFile(new File(antBuildFilename));
}
public void setBuildFile(File buildFile) {
	// On rejection an IllegalArgumentException is thrown and the previously set build file stays
	// in place.
	if( buildFile.exists() && !buildFile.isDirectory() )
		this.buildFile = buildFile;
	else
		throw new IllegalArgumentException("The build file is not valid");
}
public void setExecutable(String executable) {
	this.executable = executable;
}
public void setLogger(String newLogger) {
	logger = newLogger;
}
public void setOutputStream(OutputStream output) {
	// Built from a single stream, the handler sends both the child's output and its error output
	// there.
	this.streamHandler = new PumpStreamHandler(output);
}
public void setTarget(String target) {

	// Enforces call order: setTarget fails until a build file has been set.
	if( buildFile == null ) // never set...
		throw new IllegalStateException("The Build file has not yet been specified");

	fieldTarget = target;
}
public void setUnqualifiedLogFileName(String logFilename) {
	this.logFilename = logFilename;
}
}
