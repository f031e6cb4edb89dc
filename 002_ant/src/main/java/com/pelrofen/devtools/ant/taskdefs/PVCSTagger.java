/*
 * Ant task that applies a PVCS version label to every regular file under the PVCSArchive
 * directory. It writes each file's path, quoted, to a list file in "logs", then runs vcs with -V
 * and the tag against that list. No fileset or pattern narrows the selection; processDirectory
 * takes every file it finds, recursing through subdirectories.
 */
package com.pelrofen.devtools.ant.taskdefs;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.Commandline;

/**
 * Tags a series of PVCS archive files
 */

public class PVCSTagger extends MatchingTask {

	private Vector filesets = new Vector();
	private Commandline command = new Commandline();
	protected transient PropertyChangeSupport propertyChange;
	private	String		PVCSArchive;
	private	String		tag;
	
	public PVCSTagger() {
		PVCSArchive	= null;
		tag			= null;
	}

	public void execute() throws BuildException {

		if ( PVCSArchive == null ) {
			throw new BuildException("The PVCSArchive parameter has not been set");
		}

		if ( tag == null ) {
			throw new BuildException("The tag parameter has not been set");
		}

		try {
			if ( ! new File("logs").exists() ) {
				new File("logs").mkdir();
			}

			Random	rand = new Random(System.currentTimeMillis());

			// The list file name carries a random long, as in PVCSPutter, and is passed to vcs by
			// absolute path.
			File	file = new File("logs" + File.separator + "pvcs_ant_" + rand.nextLong() + ".log");

			FileWriter	filew = new FileWriter(file);

			try {
				// The writer is closed in the finally so that the list is complete before vcs
				// reads it.
				processDirectory(PVCSArchive, filew);
			} finally {
				filew.close();
			}

			Commandline commandline = new Commandline();
			commandline.setExecutable("vcs");
			commandline.createArgument().setValue("-Q");
			// The tag is appended directly to -V; for example, tag REL_1 gives the argument
			// -VREL_1.
			commandline.createArgument().setValue("-V" + tag);
			commandline.createArgument().setValue("@" + file.getAbsolutePath());

			log("Executing: " + commandline.toString(), Project.MSG_INFO);

			if ( Execute.isFailure(runCmd(commandline)) ) {
				throw new BuildException("Failed executing: " + commandline.toString(), location);
			}

		} catch (IOException e) {

			throw new BuildException(e.toString());

		}
	}

	protected void processDirectory(
				String absoluteDirectoryName,
				FileWriter filew
				)
				throws IOException
	{
		File	file = new File(absoluteDirectoryName);

		String[]	e = file.list();

		// File.list returns null when the path is not a readable directory; this IOException
		// becomes a BuildException in execute.
		if ( e == null ) {
			throw new IOException("Could not list the directory " + absoluteDirectoryName);
		}

		for ( int i = 0; i < e.length; i++ ) {
			
			String	fileOrDirectoryName = absoluteDirectoryName + File.separator + e[i];
			
			// Directories are entered recursively; entries that are neither directories nor
			// regular files are not listed.
			if ( (new File(fileOrDirectoryName)).isDirectory() ) {

				processDirectory(fileOrDirectoryName, filew);

			} else if ( (new File(fileOrDirectoryName)).isFile() ) {

				filew.write("\"" + fileOrDirectoryName + "\"\n");

			}
		}
	}

	/**
	 *  Execute the command
	 *
	 * @param  cmd  the command line to run
	 * @return      the exit code of the process
	 */

	protected int runCmd( Commandline cmd ) {

		try {

			Project aProj = getProject();

			Execute exe = new Execute();

			exe.setAntRun(aProj);
			exe.setWorkingDirectory(aProj.getBaseDir());
			exe.setCommandline(cmd.getCommandline());

			int retval = exe.execute();

			return retval;

		} catch (java.io.IOException e) {
			String msg = "Failed executing: " + cmd.toString() + ". Exception: " + e.getMessage();
			throw new BuildException(msg, location);
		}
	}

	public void setPvcsarchive( String	PVCSArchive )
	{
		this.PVCSArchive = PVCSArchive;
	}

	public void setTag( String tag )
	{
		this.tag = tag;
	}
}
