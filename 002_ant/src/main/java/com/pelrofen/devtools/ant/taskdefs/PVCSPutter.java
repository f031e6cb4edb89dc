/*
 * Ant task that checks selected working files into PVCS archives through one list file. execute
 * first makes WorkfileDir canonical. It then walks that tree once per fileset. scan and
 * processDirectory enter only directories that lead to an included file, create the matching
 * archive directories, and write one quoted "archiveDir(workfile)" line per included file. The vcs
 * lock, put and vcs unlock commands then run in turn against that list. execute must set
 * WorkfileDir before scan runs, because the inclusion tests compare canonical path strings.
 */
package com.pelrofen.devtools.ant.taskdefs;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;

/**
 * Puts the included workfiles into the PVCS archives, locking them first
 * and unlocking them afterwards.
 */

public class PVCSPutter extends MatchingTask {

	/**
	 * FileSet objects added by addFileset, in the order they appear in the build file; execute
	 * scans them in that order.
	 */
	private Vector filesets = new Vector();
	private Commandline command = new Commandline();
	protected transient PropertyChangeSupport propertyChange;
	private	String		PVCSArchive;
	private	boolean		remove;
	private	String		WorkfileDir;
	private	String		ConfigFile;
	private	String		Comment;
	
	/**
	 * Ant calls this once per nested fileset element; each fileset only selects which files under
	 * WorkfileDir are listed.
	 */
	public void addFileset(FileSet set) {
		filesets.addElement(set);
	}

	/**
	 * The null values are what execute tests to find a missing required attribute.
	 */
	public PVCSPutter() {
		PVCSArchive		= null;
		remove			= false;
		WorkfileDir		= null;
		ConfigFile		= null;
		Comment			= null;
	}

	/**
	 * Requires PVCSArchive and WorkfileDir. All three commands read one list file, which is
	 * written completely and closed first. The commands lock the listed files, put them, then
	 * unlock them, in that order; a command that fails stops the task.
	 */
	public void execute() throws BuildException {

		if ( PVCSArchive == null ) {
			throw new BuildException("The PVCSArchive parameter has not been set");
		}

		if ( WorkfileDir == null ) {
			throw new BuildException("The WorkfileDir parameter has not been set");
		}

		try {
			// The scanner's included paths are canonical, so the walk starts from the canonical
			// workfile directory, resolved against the project base directory.
			WorkfileDir = getProject().resolveFile(WorkfileDir).getCanonicalPath();

			// "logs" is resolved against the JVM working directory, not the project base
			// directory, and mkdir creates only that one level.
			if ( ! new File("logs").exists() ) {
				new File("logs").mkdir();
			}

			// A random long in the name keeps runs from sharing a list file, for example
			// logs/pvcs_ant_-4821.log.
			Random	rand = new Random(System.currentTimeMillis());

			File	file = new File("logs" + File.separator + "pvcs_ant_" + rand.nextLong() + ".log");

			// Opening the writer truncates any existing file of that name; the finally below
			// closes it before any command reads it.
			FileWriter	filew = new FileWriter(file);

			try {
				for (int i = 0; i < filesets.size(); i++) {

					// Each scan walks the whole WorkfileDir tree and uses this scanner only to
					// test inclusion, so a file included by two filesets is listed twice.
					DirectoryScanner scanner = ((FileSet)filesets.elementAt(i)).getDirectoryScanner(project);

					scan(scanner, filew);
				}
			} finally {
				filew.close();
			}

			Commandline commandline = new Commandline();
			commandline.setExecutable("vcs");
			commandline.createArgument().setValue("-Q");
			commandline.createArgument().setValue("-L");
			// The list is passed as an absolute path because the commands run in the project base
			// directory, which may differ from the directory holding "logs".
			commandline.createArgument().setValue("@" + file.getAbsolutePath());

			log("Executing: " + commandline.toString(), Project.MSG_INFO);

			if ( Execute.isFailure(runCmd(commandline)) ) {
				throw new BuildException("Failed executing: " + commandline.toString(), location);
			}

			commandline = new Commandline();
			commandline.setExecutable("put");
			commandline.createArgument().setValue("-N");
			// The put command receives the same list file; the optional comment and config
			// arguments are added before it so the "@" list stays last.
			commandline.createArgument().setValue("-Q");

			if ( Comment != null ) {
				// The comment is passed as both the -M and the -T option, each wrapped in double
				// quotes.
				commandline.createArgument().setValue("-M\"" + Comment + "\"");
				commandline.createArgument().setValue("-T\"" + Comment + "\"");
			}

			if ( ConfigFile != null ) {
				commandline.createArgument().setValue("-C" + ConfigFile);
			}

			commandline.createArgument().setValue("@" + file.getAbsolutePath());

			log("Executing: " + commandline.toString(), Project.MSG_INFO);

			if ( Execute.isFailure(runCmd(commandline)) ) {
				throw new BuildException("Failed executing: " + commandline.toString(), location);
			}

			// The unlock runs only if the lock and the put both returned a success code.
			commandline = new Commandline();
			commandline.setExecutable("vcs");
			commandline.createArgument().setValue("-Q");
			commandline.createArgument().setValue("-U");
			commandline.createArgument().setValue("@" + file.getAbsolutePath());

			log("Executing: " + commandline.toString(), Project.MSG_INFO);

			if ( Execute.isFailure(runCmd(commandline)) ) {
				throw new BuildException("Failed executing: " + commandline.toString(), location);
			}

		} catch (IOException e) {

			throw new BuildException(e.toString());

		}
	}

	/**
	 * True when any included directory or included file, as a canonical path, is directoryName
	 * or lies below it. A directory is therefore entered when it leads to something included.
	 * directoryName is compared as given, so it must be in canonical form to match.
	 */
	protected boolean isAnIncludedDirectory(
				DirectoryScanner scanner,
				String directoryName
				)
				throws IOException
	{
		File	baseDir = scanner.getBasedir();
		
		String[]	directoryNames = scanner.getIncludedDirectories();

		boolean	ok = false;

		// Check to see if the directory is in the included directories:

		for ( int i = 0; ! ok & directoryNames != null & i < directoryNames.length; i++ ) {

			File	file = new File(baseDir, directoryNames[i]);

			String	includedDirectoryName = file.getCanonicalPath();
			
			// A separator is added to both sides so that a sibling with a longer name is not taken
			// as a child; for example, with directoryName /w/src, the path /w/src2/A.java becomes
			// /w/src2/A.java/, which does not start with /w/src/.
			if ( (includedDirectoryName + File.separator).startsWith(directoryName + File.separator) ) {
				ok = true;
				break;
			}
		}
		
		String[]	fileNames = scanner.getIncludedFiles();

		// Check to see if the directory is in the parent of an included file.

		for ( int i = 0; ! ok & fileNames != null & i < fileNames.length; i++ ) {

			File	file = new File(baseDir, fileNames[i]);

			String	includedFileName = file.getCanonicalPath();
			
			if ( (includedFileName + File.separator).startsWith(directoryName + File.separator) ) {
				ok = true;
				break;
			}
		}
		
		return ok;	
	}

	protected boolean isAnIncludedFile(
				DirectoryScanner scanner,
				String filename
				)
				throws IOException
	{
		File	baseDir = scanner.getBasedir();
		
		String[]	fileNames = scanner.getIncludedFiles();

		boolean	ok = false;

		// Check to see if the file is in the included files:

		for ( int i = 0; ! ok & fileNames != null & i < fileNames.length; i++ ) {

			File	file = new File(baseDir, fileNames[i]);

			String	includedFileName = file.getCanonicalPath();
			
			// The match is exact string equality, so the caller's path must be built from the
			// canonical WorkfileDir to match.
			if ( includedFileName.equals(filename) ) {
				ok = true;
				break;
			}
		}
		
		return ok;	
	}

	/**
	 * Handles one subdirectory below WorkfileDir, given by its relative name. Each included
	 * subdirectory gets an archive directory before the method recurses into it, and each included
	 * file is written to filew as one quoted list line.
	 */
	protected void processDirectory(
				DirectoryScanner scanner,
				String relativeDirectoryName,
				FileWriter filew
				)
				throws IOException
	{
		String	absoluteWorkDirectoryName = WorkfileDir + File.separator + relativeDirectoryName;

		File		file = new File(absoluteWorkDirectoryName);

		// File.list gives no defined order, so the order of lines in the list file follows
		// whatever the file system returns.
		String[]	e = file.list();

		for ( int i = 0; i < e.length; i++ ) {
			
			String	relativeWorkfileName = relativeDirectoryName + File.separator + e[i];
			
			String	absoluteWorkfileName = WorkfileDir + File.separator + relativeWorkfileName;

			String	absoluteArchiveDirectoryName = PVCSArchive + File.separator + relativeWorkfileName;

			log("Found file:" + relativeWorkfileName, Project.MSG_VERBOSE);

			// The directory test comes first; an entry that is neither a directory nor a regular
			// file is skipped.
			if ( (new File(absoluteWorkfileName)).isDirectory() && isAnIncludedDirectory(scanner, absoluteWorkfileName) ) {

				log("Entering   " + relativeWorkfileName, Project.MSG_VERBOSE);

				File	absoluteArchiveDirectory = new File(absoluteArchiveDirectoryName);

				if ( ! absoluteArchiveDirectory.exists() ) {

					log("Creating  " + absoluteArchiveDirectory, Project.MSG_VERBOSE);

					if ( ! absoluteArchiveDirectory.mkdirs() ) {

						log("Could not create directory " + absoluteArchiveDirectory, Project.MSG_INFO);

						// This IOException ends the scan, and execute turns it into a
						// BuildException before any command is run.
						throw new IOException("Could not create directory " + absoluteArchiveDirectory);

					}
				}

				processDirectory(scanner, relativeWorkfileName, filew);

			} else if ( (new File(absoluteWorkfileName)).isFile() && isAnIncludedFile(scanner, absoluteWorkfileName) ) {

				String	relativeArchiveDirectoryName = null;

				// A file's archive directory is the parent part of its relative name. For example,
				// "src/util/A.java" gives "src/util", so with PVCSArchive /a the line is
				// "/a/src/util(/w/src/util/A.java)".
				if ( relativeWorkfileName.indexOf(File.separatorChar) >= 0 ) {

					relativeArchiveDirectoryName = relativeWorkfileName.substring(0, relativeWorkfileName.lastIndexOf(File.separator));

				} else {

					relativeArchiveDirectoryName = relativeWorkfileName;

				}
					
				absoluteArchiveDirectoryName = PVCSArchive + File.separator + relativeArchiveDirectoryName;

				String	pvcsArchiveAndWorkfileName = absoluteArchiveDirectoryName + "(" + absoluteWorkfileName + ")";

				filew.write("\"" + pvcsArchiveAndWorkfileName + "\"\n");

			}
		}

		log("Exiting    " + relativeDirectoryName, Project.MSG_VERBOSE);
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

	/**
	 * Top level of the walk. It lists WorkfileDir itself, creates the archive root if it is
	 * missing, and hands each included subdirectory to processDirectory. Top-level included files
	 * are written directly.
	 */
	protected void scan(
				DirectoryScanner scanner,
				FileWriter filew
				)
				throws IOException
	{
		String	absoluteWorkDirectoryName = WorkfileDir;
		String	absoluteArchiveDirectoryName = PVCSArchive;

		File		file = new File(absoluteWorkDirectoryName);

		// Get all the files in this directory:

		String[]	e = file.list();

		File	absoluteArchiveDir = new File(absoluteArchiveDirectoryName);

		if ( ! absoluteArchiveDir.exists() ) {
			// The result of mkdirs is not checked here, unlike the subdirectory cases.
			absoluteArchiveDir.mkdirs();
		}

		for ( int i = 0; i < e.length; i++ ) {
			
			// Relative to the base scanning dir

			String	filenameRelativeToBase = e[i];

			String	absoluteWorkfileName = absoluteWorkDirectoryName + File.separator + filenameRelativeToBase;

			if ( (new File(absoluteWorkfileName)).isDirectory() && isAnIncludedDirectory(scanner, absoluteWorkfileName) ) {

				log("Entering   " + filenameRelativeToBase, Project.MSG_VERBOSE);

				File	absoluteTargetArchiveDir = new File(PVCSArchive + File.separator + filenameRelativeToBase);

				if ( ! absoluteTargetArchiveDir.exists() ) {

					log("Creating  " + absoluteTargetArchiveDir, Project.MSG_VERBOSE);

					if ( ! absoluteTargetArchiveDir.mkdirs() ) {

						log("Could not create directory " + absoluteTargetArchiveDir, Project.MSG_INFO);

						throw new IOException("Could not create directory " + absoluteTargetArchiveDir);

					}
				}

				processDirectory(scanner, filenameRelativeToBase, filew);

			} else if ( (new File(absoluteWorkfileName)).isFile() && isAnIncludedFile(scanner, absoluteWorkfileName) ) {

				// A file directly in WorkfileDir maps to the archive root itself, for example
				// "/a(/w/B.txt)".
				String	pvcsArchiveAndWorkfileName = PVCSArchive + "(" + absoluteWorkfileName + ")";

				filew.write("\"" + pvcsArchiveAndWorkfileName + "\"\n");

			}
		}
	}

	public void setComment( String	Comment )
	{
		this.Comment = Comment;
	}

	public void setConfigfile( String ConfigFile )
	{
		this.ConfigFile = ConfigFile;
	}

	public void setPvcsarchive( String	PVCSArchive )
	{
		this.PVCSArchive = PVCSArchive;
	}

	public void setRemove( boolean	remove )
	{
		this.remove = remove;
	}

	/**
	 * Ant maps the "workfiledir" attribute here; execute later replaces the value with its
	 * canonical path.
	 */
	public void setWorkfiledir( String WorkfileDir )
	{
		this.WorkfileDir = WorkfileDir;
	}
}
