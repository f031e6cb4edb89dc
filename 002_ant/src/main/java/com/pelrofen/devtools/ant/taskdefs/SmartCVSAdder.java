package com.pelrofen.devtools.ant.taskdefs;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.LogOutputStream;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;

/**
 * Adds files and directories that are unknown to CVS, recursing into newly
 * added directories so that their contents are added as well. Optionally
 * commits the added files and removes files that no longer exist on disk.
 */
public class SmartCVSAdder extends MatchingTask {
    /**
     * Class to process CVS messages from output and error stream
     */
    private class MyCVSOutputStream extends LogOutputStream {
        protected String STATUS               = "Status: ";
        protected String NOT_MANAGED_BY_CVS   = "unknown";

        protected boolean cvsManaged = false;
        protected Vector  results    = new Vector();
        protected Vector  questionMarkedResults = new Vector();
        protected Vector  updatedResults = new Vector();
        

        /**
         * Every line is kept in results. Only "?" and "U" lines are also split out. The superclass
         * is not called, so parsed lines are not written to the build log.
         */
        protected void processLine(String line, int messageLevel) {

            results.addElement(line);
            // cvs reports an unknown path as "? path"; the substring skips the marker and the
            // space, so "? src/A.java" gives "src/A.java".
            if (line.startsWith("?")) {
                String filename = line.substring(2);
				// Both separator styles are mapped to the local one, so the path can be compared
				// with scanner paths.
				filename = filename.replace('\\', File.separatorChar);				
				filename = filename.replace('/', File.separatorChar);				

                questionMarkedResults.addElement(filename);
            } else if (line.startsWith("U")) {
                String filename = line.substring(2);
				filename = filename.replace('\\', File.separatorChar);				
				filename = filename.replace('/', File.separatorChar);				

                updatedResults.addElement(filename);
            }
        }

        /**
         * Answer whether the cvs command indicated that the project/directory
         * is managed by CVS
         * 
         * @return True if cvs message indicated that project/directory is
         *              managed by CVS
         */
        public boolean isManagedByCVS() {
            return cvsManaged;
        }

        public Enumeration getResults() {
            return results.elements();
        }

        public Enumeration getUnmanagedResults() {
            return questionMarkedResults.elements();
        }

        public Enumeration getChangedResults() {
            return updatedResults.elements();
        }

        /**
         * Constructor 
         * @param level Log level for the processed lines
         */
        MyCVSOutputStream(int level) {
            // LogOutputStream needs a task to log through, so the enclosing task is passed.
            super(SmartCVSAdder.this, level);
        }
        
    }
    /**
     * Class to hold the status of the CVS status operation.
     */
    class CVSStatusResult {
        String filename = "";
        boolean isInCVS = false;
    }
        
    private Vector filesets = new Vector();
    private Commandline command = new Commandline();
    protected transient PropertyChangeSupport propertyChange;

    private String cvsroot = null;
    private boolean remove = false;
    private boolean commit = false;
    
    public void addFileset(FileSet set) {
        filesets.addElement(set);
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChange().addPropertyChangeListener(listener);
    }

    /**
     * Method invoked by Ant to do the work of this task
     */
    public void execute() throws BuildException {
        // Every cvs call except the unknown-file scan passes this root with "-d", so the task
        // cannot run without it.
        if (cvsroot == null) {
            throw new BuildException("The cvsroot parameter has not been set");
        }

        log("executing cvs smart adder...", Project.MSG_INFO );
        try {
            // Filesets are processed in the order they were added. An IOException from resolving
            // canonical paths ends the build.
            for (int i = 0; i < filesets.size(); i++) {
                FileSet fs = (FileSet) filesets.elementAt(i);
                scanFileSet(fs);
            }
        } catch (IOException ex) {
            throw new BuildException(ex.toString());
        }
    }

    /**
     * Used to report changes in CVS settings to listeners.
     */
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        getPropertyChange().firePropertyChange(name, oldValue, newValue);
    }

    public String getCvsroot() {
        return cvsroot;
    }

    /**
     * Created lazily so that listeners can be added, and setCvsroot can fire, before any other
     * use.
     */
    protected PropertyChangeSupport getPropertyChange() {
        if (propertyChange == null) {
            propertyChange = new PropertyChangeSupport(this);
        }

        return propertyChange;
    }

    /**
     * Runs cvs update command to get list of files that need to be added.
     */
    protected Enumeration getUnknownFiles(String file) {
        // The shared command is cloned so that the arguments added here do not build up on it
        // across calls.
        Commandline toExecute = (Commandline) command.clone();
        
        // Run the command:
        //	cvs -n update <File>
        toExecute.setExecutable("cvs");
        // "-n" makes update only report and change nothing. Only the given directory is listed,
        // with the absolute paths that cvs prints for an absolute argument.
        toExecute.createArgument().setValue("-n");
        toExecute.createArgument().setValue("update");
        toExecute.createArgument().setValue(file);

        MyCVSOutputStream out = new MyCVSOutputStream(Project.MSG_INFO);
        MyCVSOutputStream err = new MyCVSOutputStream(Project.MSG_INFO);
        // Both streams are parsed, but only standard-output results are returned. Lines on the
        // error stream are dropped.
        Execute exe = new Execute(new PumpStreamHandler(out, err));

        exe.setAntRun(project);
        exe.setWorkingDirectory(project.getBaseDir());

        try {
            exe.setCommandline(toExecute.getCommandline());
            // Unlike add, commit and remove, a non-zero exit code does not stop the build here.
            // The result is whatever was parsed.
            exe.execute();
        } catch (java.io.IOException e) {
            throw new BuildException("command failed: " + e, e, location);
        } finally {
            // A failure to close is ignored because the lines have already been collected.
            try {
                out.close();
                err.close();
            } catch (IOException e) {
            }
        }
                
        return out.getUnmanagedResults();
    }
    /**
     * Runs cvs update command to get list file that have been updated in the repository.
     * When executing the update command, the "-P" option is used to prune empty
     * directories.
     */
    protected Enumeration getUpdatedFiles(String file) {
        Commandline toExecute = (Commandline) command.clone();
        
        // Run the command:
        //	cvs -d cvsroot -n update -P <File>
        toExecute.setExecutable("cvs");
        toExecute.createArgument().setValue("-d");
        toExecute.createArgument().setValue(cvsroot);
        // "-P" prunes empty directories. The "U" lines returned list files that cvs would bring
        // back or refresh below this path.
        toExecute.createArgument().setValue("-n");
        toExecute.createArgument().setValue("update");
        toExecute.createArgument().setValue("-P");
        toExecute.createArgument().setValue(file);

        MyCVSOutputStream out = new MyCVSOutputStream(Project.MSG_INFO);
        MyCVSOutputStream err = new MyCVSOutputStream(Project.MSG_INFO);
        Execute exe = new Execute(new PumpStreamHandler(out, err));

        exe.setAntRun(project);
        exe.setWorkingDirectory(project.getBaseDir());

        try {
            exe.setCommandline(toExecute.getCommandline());
            exe.execute();
        } catch (java.io.IOException e) {
            throw new BuildException("command failed: " + e, e, location);
        } finally {
            try {
                out.close();
                err.close();
            } catch (IOException e) {
            }
        }
                
        return out.getChangedResults();
    }
    
    /**
     * Returns whether or not the supplied directory is listed as an included directory
     * by the directory scanner.
     */
    protected boolean isAnIncludedDirectory(DirectoryScanner scanner, String directoryName) throws IOException {
        File baseDir = scanner.getBasedir();
        String[] directoryNames = scanner.getIncludedDirectories();
        boolean ok = false;

        // Paths are compared in canonical form, so the caller must also pass a canonical path. The
        // loop stops at the first match.
        for (int i = 0; !ok & (directoryNames != null) & i < directoryNames.length; i++) {
            File file = new File(baseDir, directoryNames[i]);
            String includedDirectoryName = file.getCanonicalPath();

            if (includedDirectoryName.equals(directoryName)) {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * Returns whether or not the supplied file is listed as an included file
     * by the directory scanner.
     */
    protected boolean isAnIncludedFile(DirectoryScanner scanner, String filename) throws IOException {
        File baseDir = scanner.getBasedir();
        String[] fileNames = scanner.getIncludedFiles();
        boolean ok = false;

        // Same matching rule as for directories: canonical paths, first match wins.
        for (int i = 0; !ok & (fileNames != null) & i < fileNames.length; i++) {
            File file = new File(baseDir, fileNames[i]);
            String includedFileName = file.getCanonicalPath();

            if (includedFileName.equals(filename)) {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * Recurses into a directory, adding files to CVS as instructed.
     */
    protected void processDirectory(DirectoryScanner scanner, String directoryName) throws IOException {
        log("processing directory: " + directoryName);
        Vector vector = new Vector();
        // Unknown paths come back absolute, as directoryName is.
        Enumeration e = getUnknownFiles(directoryName);
        while (e.hasMoreElements()) {
            String filename = (String) e.nextElement();
            log("processing file: " + filename);
            
            // Directories are tested before files. Paths in neither included list, meaning
            // excluded by the fileset, are skipped.
            if (isAnIncludedDirectory(scanner, filename) == true) {
                log("adding to CVS directory: " + filename, Project.MSG_INFO);
                // An unknown directory is reported as one "?" line. Its contents only show up once
                // the directory itself is added, so the add must come before the recursion.
                sendCVSAdd(filename);
                processDirectory(scanner, filename);
            } else if (isAnIncludedFile(scanner, filename)) {
                log("adding to CVS file: " + filename, Project.MSG_INFO);
                vector.addElement(filename);
            }
        }

        // Files of this level go to cvs in one batched add after the loop. With an empty list no
        // cvs process is started.
        sendCVSAddFiles(vector);
        if (commit) {
        	// Only the files just added at this level are committed here.
        	sendCVSCommit(vector);
        }
        
        // For the case where files in version managed directories has been removed from the disk.
        if (remove) {
	        Vector commitRemoveFiles = new Vector();
	        // Every reported file goes into the commit list, not only the ones removed. A missing
	        // file is scheduled for removal, and the commit makes that final.
	        e = getUpdatedFiles(directoryName);
	        while (e.hasMoreElements()) {
	            String filename = (String) e.nextElement();
	            commitRemoveFiles.add(filename);
	            File file = new File(filename);
	            if (file.exists() == false) {
	                sendCVSRemove(filename);
	            }
	        }
        
	        if (commit) {
	        	sendCVSCommit(commitRemoveFiles);
	        }
        }
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChange().removePropertyChangeListener(listener);
    }

    protected void scanFileSet(FileSet fileset) throws IOException {
        DirectoryScanner scanner = fileset.getDirectoryScanner(project);
        File baseDir = scanner.getBasedir();

        // Starts from the canonical base directory so that paths match the canonical names used by
        // the inclusion checks.
        processDirectory(scanner, baseDir.getCanonicalPath());
    }

    /**
     * Runs the cvs add command for a single file
     */
    protected void sendCVSAdd(String filename) {
        Commandline toExecute = (Commandline) command.clone();

        // Run the command:
        //	cvs <-d cvsroot> <-z compression_level> add [-k kflags] [-m message] <filenames>
        toExecute.setExecutable("cvs");
        // "-d" is a global option and must come before the "add" command.
        toExecute.createArgument().setValue("-d");
        toExecute.createArgument().setValue(cvsroot);
        toExecute.createArgument().setValue("add");
        toExecute.createArgument().setValue(filename);

        LogOutputStream out = new LogOutputStream(this, Project.MSG_INFO);
        LogOutputStream err = new LogOutputStream(this, Project.MSG_ERR);

        Execute exe = new Execute(new PumpStreamHandler(out, err));

        exe.setAntRun(project);
        exe.setWorkingDirectory(project.getBaseDir());

        try {
            exe.setCommandline(toExecute.getCommandline());

            int returnValue = exe.execute();

            // A non-zero exit aborts the build, and anything not yet processed is left untouched.
            if (returnValue != 0) {
                throw new BuildException("CVS Add operation failed with return code " + returnValue);
            }
        } catch (java.io.IOException e) {
            throw new BuildException("command failed: " + e, e, location);
        } finally {
            try {
                out.close();
                err.close();
            } catch (IOException e) {
            }
        }

        log("Adding " + filename + " to CVS");
    }

    /**
     * Runs the cvs add command for a vector of files
     */
    protected void sendCVSAddFiles(java.util.Vector filenames) {
        // An empty list starts no cvs process and logs nothing.
        if (filenames.size() > 0) {
            Commandline toExecute = (Commandline) command.clone();

            // Run the command:
            //	cvs <-d cvsroot> <-z compression_level> add [-k kflags] [-m message] <filenames>
            toExecute.setExecutable("cvs");
            toExecute.createArgument().setValue("-d");
            toExecute.createArgument().setValue(cvsroot);
            toExecute.createArgument().setValue("add");

            // Add each file to be added
            Enumeration e = filenames.elements();
            while (e.hasMoreElements()) {
                toExecute.createArgument().setValue((String) e.nextElement());
            }

            LogOutputStream out = new LogOutputStream(this, Project.MSG_INFO);
            LogOutputStream err = new LogOutputStream(this, Project.MSG_ERR);

            Execute exe = new Execute(new PumpStreamHandler(out, err));

            exe.setAntRun(project);
            exe.setWorkingDirectory(project.getBaseDir());

            try {
                exe.setCommandline(toExecute.getCommandline());

                int returnValue = exe.execute();

                // One failing file makes the whole batched add fail.
                if (returnValue != 0) {
                    throw new BuildException("CVS Add operation failed with return code " + returnValue);
                }
            } catch (java.io.IOException ex) {
                throw new BuildException("command failed: " + ex, ex, location);
            } finally {
                try {
                    out.close();
                    err.close();
                } catch (IOException ex) {
                }
            }

            log("Adding " + filenames.size() + " file(s) to CVS");
        }
    }
    
    /**
     * Runs the cvs commit command for a vector of files
     */
    protected void sendCVSCommit(java.util.Vector filenames) {
        // An empty list starts no commit. This covers levels that had nothing new or removed.
        if (filenames.size() > 0) {
            Commandline toExecute = (Commandline) command.clone();

            // Run the command:
            //	cvs <-d cvsroot> <-z compression_level> commit -m message <filenames>
            toExecute.setExecutable("cvs");
            toExecute.createArgument().setValue("-d");
            toExecute.createArgument().setValue(cvsroot);
            toExecute.createArgument().setValue("commit");
            toExecute.createArgument().setValue("-m");
            // Every commit uses this fixed log message.
            toExecute.createArgument().setValue("SmartAdder");

            // Add each file to be committed
            Enumeration e = filenames.elements();
            while (e.hasMoreElements()) {
                toExecute.createArgument().setValue((String) e.nextElement());
            }

            LogOutputStream out = new LogOutputStream(this, Project.MSG_INFO);
            LogOutputStream err = new LogOutputStream(this, Project.MSG_ERR);

            Execute exe = new Execute(new PumpStreamHandler(out, err));

            exe.setAntRun(project);
            exe.setWorkingDirectory(project.getBaseDir());

            try {
                exe.setCommandline(toExecute.getCommandline());

                int returnValue = exe.execute();

                if (returnValue != 0) {
                    throw new BuildException("CVS Commit operation failed with return code " + returnValue);
                }
            } catch (java.io.IOException ex) {
                throw new BuildException("command failed: " + ex, ex, location);
            } finally {
                try {
                    out.close();
                    err.close();
                } catch (IOException ex) {
                }
            }

            log("committing " + filenames.size() + " file(s) to CVS");
        }
    }

    /**
     * Runs the cvs remove for a single file
     */
    protected void sendCVSRemove(String filename) {
        Commandline toExecute = (Commandline) command.clone();


        // Run the command:
        // cvs -d cvsroot remove filename
        toExecute.setExecutable("cvs");
        toExecute.createArgument().setValue("-d");
        toExecute.createArgument().setValue(cvsroot);
        // cvs remove only schedules the removal. It takes effect in the repository only after a
        // commit.
        toExecute.createArgument().setValue("remove");
        toExecute.createArgument().setValue(filename);

        LogOutputStream out = new LogOutputStream(this, Project.MSG_INFO);
        LogOutputStream err = new LogOutputStream(this, Project.MSG_ERR);

        Execute exe = new Execute(new PumpStreamHandler(out, err));

        exe.setAntRun(project);
        exe.setWorkingDirectory(project.getBaseDir());

        try {
            exe.setCommandline(toExecute.getCommandline());

            int returnValue = exe.execute();

            if (returnValue != 0) {
                throw new BuildException("CVS Remove operation failed with return code " + returnValue);
            }
        } catch (java.io.IOException e) {
            throw new BuildException("command failed: " + e, e, location);
        } finally {
            try {
                out.close();
                err.close();
            } catch (IOException e) {
            }
        }

        log("Removing " + filename + " from CVS");
    }

    /**
     * Runs cvs command to get status of files in CVS.
     */
    protected Enumeration sendCVSStatus(String file) {
        Commandline toExecute = (Commandline) command.clone();

        // Run the command:
        //	cvs <-d root> <-z compression_level> status [-f] [-q] [-R] [-F format] [filenames]
        toExecute.setExecutable("cvs");
        toExecute.createArgument().setValue("-d");
        toExecute.createArgument().setValue(cvsroot);
        toExecute.createArgument().setValue("status");
        toExecute.createArgument().setValue(file);

        MyCVSOutputStream out = new MyCVSOutputStream(Project.MSG_INFO);
        MyCVSOutputStream err = new MyCVSOutputStream(Project.MSG_INFO);
        Execute exe = new Execute(new PumpStreamHandler(out, err));

        exe.setAntRun(project);
        exe.setWorkingDirectory(project.getBaseDir());

        try {
            exe.setCommandline(toExecute.getCommandline());

            int returnValue = exe.execute();

            if (returnValue != 0) {
                throw new BuildException("CVS status operation failed with return code " + returnValue);
            }
        } catch (java.io.IOException e) {
            throw new BuildException("command failed: " + e, e, location);
        } finally {
            try {
                out.close();
                err.close();
            } catch (IOException e) {
            }
        }
                
        // Returns every line printed on standard output, not just the "?" and "U" lines.
        return out.getResults();
    }
    
    public void setCommit(boolean commit) {
		this.commit = commit;
	}

	/**
     * Sets the cvs root
     * 
     * @param cvsroot The new cvsroot value
     */
    public void setCvsroot(String cvsroot) {
        String oldValue = this.cvsroot;

        this.cvsroot = cvsroot;
        // Listeners get both the old and the new root. PropertyChangeSupport fires nothing when
        // both are equal and non-null.
        firePropertyChange("cvsroot", oldValue, cvsroot);
    }

	public void setRemove(boolean remove) {
		this.remove = remove;
	}
}
