/*
 * Fetches workfiles for a whole PVCS archive tree in one run of the get command. execute requires
 * pvcsarchive and workfiledir, then scan and processDirectory walk the archive directory
 * recursively, create each matching work directory, and write one quoted
 * "archiveFile(workDirectory)" line per archive file into a list file under logs. Only after that
 * writer is closed does execute build the get command line from the flags and run it through
 * runCmd, ending the build if it fails.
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

public class PVCSGetter extends MatchingTask {

	private Vector filesets = new Vector();
	private Commandline command = new Commandline();

    /**
     * Whether to use the get -U flag to only get the workfile if the archive has been updated
     */
	private boolean onlyCheckOutIfArchiveNewer = false;
	protected transient PropertyChangeSupport propertyChange;

    /**
     * Root of the archive tree; if it cannot be listed, scan throws an IOException that execute
     * turns into a BuildException.
     */
    private String PVCSArchive = null;
	/**
	 * Root of the work tree, created with any missing parents during scan.
	 */
	private String WorkfileDir = null;
    /**
     * Appended directly after the flag, so revision 1.3 gives "-R1.3"; versionLabel likewise
     * follows "-V".
     */
    private String revision = null;
    private String versionLabel = null;

	public void addFileset( FileSet set )
	{
		filesets.addElement( set );
	}
	public void execute() throws BuildException
	{
		if( this.PVCSArchive == null ){
			throw new BuildException( "The PVCSArchive parameter has not been set" );
		}
		if( this.WorkfileDir == null ){
			throw new BuildException( "The WorkfileDir parameter has not been set" );
		}

		FileWriter filew = null;

        try {
	    	// "logs" is resolved against the JVM's working directory, not the project base
	    	// directory, and mkdir creates just that one level.
	    	if(!(new File("logs")).exists()){
		   		new File("logs").mkdir();
			}

			// The random long, which may be negative, gives each run its own list file name such
			// as pvcs_ant_-42.log; the file is left in place afterwards.
			Random rand =  new Random(System.currentTimeMillis());
			File file = new File("logs"+File.separator+"pvcs_ant_"+rand.nextLong()+".log");
      		filew = new FileWriter(file);
            // The writer is closed before get runs so the whole list is on disk when get reads it.
            try {
                this.scan(filew);
            } finally {
                filew.close();
            }
           	Commandline commandline = new Commandline();
           	commandline.setExecutable("get");
			commandline.createArgument().setValue("-Q");
			if(onlyCheckOutIfArchiveNewer){
				commandline.createArgument().setValue("-U");
			}
			commandline.createArgument().setValue("-W");
			if(this.revision != null){
                commandline.createArgument().setValue("-R" + this.revision);
			}
			if(this.versionLabel != null){
                commandline.createArgument().setValue("-V" + this.versionLabel);
			}
			// The "@" argument hands get the list file, each line of which pairs an archive file
			// with the directory its workfile goes to.
			commandline.createArgument().setValue("@"+file.getAbsolutePath());

			log("Executing: " + commandline.toString(), Project.MSG_INFO);
			// A failing exit code from get ends the build, naming the full command line.
			if(Execute.isFailure(runCmd(commandline))){
				throw new BuildException("Failed executing: " + commandline.toString(), location);
			}
        } catch( IOException ex ){ throw new BuildException( ex.toString() ); }
    }

	/**
	 * Resolves each included directory against the scanner's base directory and compares canonical
	 * paths, so directoryName must itself be canonical to match; the loop stops at the first match
	 * and logs each comparison at info level.
	 */
	protected boolean isAnIncludedDirectory(DirectoryScanner scanner, String directoryName ) throws IOException
	{

		File baseDir = scanner.getBasedir();
		String[] directoryNames = scanner.getIncludedDirectories();

		boolean ok = false;
		for( int i = 0 ; !ok & (directoryNames != null) & (i < directoryNames.length) ; i++ ){
			File file = new File( baseDir, directoryNames[i] );
			String includedDirectoryName = file.getCanonicalPath();
			log( "Included: " + includedDirectoryName + "\tTarget: " + directoryName, Project.MSG_INFO );
			if( includedDirectoryName.equals( directoryName ) )
                ok = true;
		}

		return ok;
	}
	/**
	 * Same check as isAnIncludedDirectory, over the scanner's included files.
	 */
	protected boolean isAnIncludedFile(DirectoryScanner scanner, String filename ) throws IOException
	{

		File baseDir = scanner.getBasedir();
		String[] fileNames = scanner.getIncludedFiles();

		boolean ok = false;
		for( int i = 0 ; !ok & (fileNames != null) & (i < fileNames.length) ; i++ ){
			File file = new File( baseDir, fileNames[i] );
			String includedFileName = file.getCanonicalPath();
			log( "Included: " + includedFileName + "\tTarget: " + filename, Project.MSG_INFO );
			if( includedFileName.equals( filename ) )
                ok = true;
		}

		return ok;
	}
  	/**
  	 * Handles one directory below the archive root, named relative to both roots. A subdirectory
  	 * gets its work directory before the recursive call, so the single-level mkdir finds its
  	 * parent already made by scan or an outer call. Each file adds a line with the work directory
  	 * of the directory it sits in: with archive /arch, work /work and directory src, file
  	 * /arch/src/A.c gives "/arch/src/A.c(/work/src)".
  	 */
  	protected void processDirectory( String relativeArchiveDirectoryName, FileWriter filew ) throws IOException
	{
		String absoluteWorkDirectoryName = WorkfileDir + File.separator + relativeArchiveDirectoryName;
		String absoluteArchiveDirectoryName = PVCSArchive + File.separator + relativeArchiveDirectoryName;
		File file = new File(absoluteArchiveDirectoryName);
		String[] e = file.list();

        for(int i = 0 ; i < e.length ; i++ ){
			String relativeArchiveFileName = relativeArchiveDirectoryName + File.separator + e[i];
			String absoluteArchiveFileName = absoluteArchiveDirectoryName + File.separator + e[i];
			absoluteWorkDirectoryName = WorkfileDir + File.separator + relativeArchiveFileName;
			if( (new File(absoluteArchiveFileName)).isDirectory()) {

				log( "Entering   " + relativeArchiveFileName, Project.MSG_VERBOSE );

				File absoluteWorkDirectory = new File( absoluteWorkDirectoryName );
				if( !absoluteWorkDirectory.exists() ) {
					log( "Creating  " + absoluteWorkDirectoryName, Project.MSG_VERBOSE );
					if( !absoluteWorkDirectory.mkdir() ) {
						log( "Could not create directory " + absoluteWorkDirectoryName, Project.MSG_INFO );
						throw new IOException("Could not create directory " + absoluteWorkDirectoryName);
					}
				}
				processDirectory(relativeArchiveFileName,filew);
			} else if( (new File(absoluteArchiveFileName)).isFile() ){
	       		String relativeWorkfileDirectoryName = null;
	       		if(relativeArchiveFileName.indexOf(File.separatorChar)>=0){
	       			relativeWorkfileDirectoryName = relativeArchiveFileName.substring(0,relativeArchiveFileName.lastIndexOf(File.separator));
	       		}else{
	       			relativeWorkfileDirectoryName = relativeArchiveFileName;
	       		}
				// Reset to the work directory of the directory being listed, since it was pointed
				// at the entry's own path above.
				absoluteWorkDirectoryName = WorkfileDir + File.separator + relativeArchiveDirectoryName;
				filew.write("\""+absoluteArchiveFileName+"("+absoluteWorkDirectoryName+")"+"\"\n");
			}
		}
	}

  	/**
  	 * Runs the command in the project base directory and returns its exit code; an IOException
  	 * while starting it becomes a BuildException carrying the command line.
  	 */
  	protected int runCmd(Commandline cmd) {
        try {
            Project aProj = getProject();
            Execute exe = new Execute();
            exe.setAntRun(aProj);
            exe.setWorkingDirectory(aProj.getBaseDir());
            exe.setCommandline(cmd.getCommandline());
            return exe.execute();
        } catch (IOException e) {
            String msg = "Failed executing: " + cmd.toString() + ". Exception: " + e.getMessage();
            throw new BuildException(msg, location);
        }
    }

	/**
	 * Handles the top level as processDirectory handles deeper ones, except that files directly in
	 * the archive root map to WorkfileDir itself. A null listing, which File.list gives when the
	 * path is not a directory or cannot be read, becomes an IOException before any list entry is
	 * written.
	 */
	public void scan(FileWriter filew) throws IOException
	{
		System.out.println("START SCAN WorkfileDir="+WorkfileDir+"PVSCArchive="+PVCSArchive+"filew="+filew);

		String absoluteWorkDirectoryName = WorkfileDir;
		String absoluteArchiveDirectoryName = PVCSArchive;
		File file = new File(absoluteArchiveDirectoryName);
		String[] e = file.list();
		if( e == null ){
			throw new IOException( "Could not list the directory " + absoluteArchiveDirectoryName );
		}
 		String archiveFilenameRelativeToBase = null;

 		File absoluteWorkDirectory = new File( WorkfileDir );
		if( !absoluteWorkDirectory.exists() ) {
			absoluteWorkDirectory.mkdirs();
		}

        for( int i = 0 ; i < e.length ; i++ ){
			archiveFilenameRelativeToBase = e[i];
			String absoluteArchiveFileName = absoluteArchiveDirectoryName + File.separator + archiveFilenameRelativeToBase;
			if( (new File(absoluteArchiveFileName)).isDirectory()) {

				log( "Entering   " + archiveFilenameRelativeToBase, Project.MSG_VERBOSE );

				// Top-level work subdirectories are made here, one level below WorkfileDir, before
				// processDirectory descends into them.
				File absoluteTargetWorkDir =
                    new File( absoluteWorkDirectoryName + File.separator + archiveFilenameRelativeToBase );
				if( !absoluteTargetWorkDir.exists() ) {
					log( "Creating  " + absoluteTargetWorkDir, Project.MSG_VERBOSE );
					if( !absoluteTargetWorkDir.mkdir() ) {
						log( "Could not create directory " + absoluteTargetWorkDir, Project.MSG_INFO );
						throw new IOException("Could not create directory " + absoluteTargetWorkDir);
					}
				}
				processDirectory(archiveFilenameRelativeToBase,filew);
			}
			else if( (new File(absoluteArchiveFileName)).isFile() ){
				filew.write("\""+absoluteArchiveFileName+"("+absoluteWorkDirectoryName+")"+"\"\n");
			}
		}

		System.out.println("END SCAN WorkfileDir="+WorkfileDir+"PVSCArchive="+PVCSArchive+"filew="+filew);
	}

    /**
     * Sets whether the get -U flag is used, so workfiles are only fetched if the archive is newer.
     */
    public void setOnlyCheckOutIfArchiveNewer(boolean newOnlyCheckOutIfArchiveNewer) {
        this.onlyCheckOutIfArchiveNewer = newOnlyCheckOutIfArchiveNewer;
    }

    public void setPvcsarchive(String PVCSArchive) {
    	this.PVCSArchive = PVCSArchive;
    }

    public void setRevision(final String revision) {
        this.revision = revision;
    }

    /**
     * Sets the version label passed to get with the -V flag.
     */
	public void setVersionLabel(final String newVersionLabel) {
        this.versionLabel = newVersionLabel;
    }
	public void setWorkfiledir(String WorkfileDir) {
    	this.WorkfileDir = WorkfileDir;
	}
}
