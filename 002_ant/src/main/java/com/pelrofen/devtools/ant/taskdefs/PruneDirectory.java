package com.pelrofen.devtools.ant.taskdefs;

import java.io.File;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

/**
 *  Deletes the oldest in the set of files defined in the contained filesets, keeping the most recent <I>number</I>.
 */
public class PruneDirectory extends MatchingTask {
	private Vector filesets = new Vector();

	/**
	 * MIN_VALUE marks the value as unset. execute rejects anything not above zero.
	 */
	private int number = Integer.MIN_VALUE;

	private Vector keepList = null;

	public void addFileset(FileSet set) {
		filesets.addElement(set);
	}

	public void execute() throws BuildException {

		if (this.number <= 0) {
			throw new BuildException("The number must be set.");
		}

		// keepList never holds more than number files.
		keepList = new Vector(number);

		int	numberOfFilesInTotal = 0;

		// Scan once to compute total number of files:

		for (int i = 0; filesets != null && i < filesets.size(); ++i) {
			DirectoryScanner scanner = ((FileSet)filesets.elementAt(i)).getDirectoryScanner(project);
			String[] fileNames = scanner.getIncludedFiles();
			if ( fileNames != null ) {
				numberOfFilesInTotal += fileNames.length;
			}
		}

		// The first pass only counts files for this message. Example: 12 files with number 5 logs
		// "Pruning 7 files."
		log("Pruning " + (numberOfFilesInTotal <= number ? 0 : (numberOfFilesInTotal - number)) + " files.");

		for (int i = 0; filesets != null && i < filesets.size(); ++i) {
			DirectoryScanner scanner = ((FileSet)filesets.elementAt(i)).getDirectoryScanner(project);
			File baseDir = scanner.getBasedir();
			String[] fileNames = scanner.getIncludedFiles();
			for (int j = 0; fileNames != null && j < fileNames.length; ++j) {
				File file = new File(baseDir, fileNames[j]);
				execute(file);
			}
		}
	}

	/**
	 * The first number files fill the list. After that, each file either replaces the oldest kept
	 * file, which is then deleted, or is deleted itself. Replacement happens only when it is
	 * strictly newer, so ties delete the incoming file. Example with number 2, kept times 1 and 3,
	 * then 2 arrives: the time-1 file is deleted and the list holds 2 and 3.
	 */
	protected void execute(File file) throws BuildException {

		if ( keepList.size() < number ) {
			keepList.addElement(file);
		} else {
			boolean	done = false;
			// Find the oldest file kept so far.
			int oldest = 0;
			for ( int i = 1; i < keepList.size(); ++i ) {
				if ( ((File) keepList.elementAt(i)).lastModified() < ((File) keepList.elementAt(oldest)).lastModified() ) {
					oldest = i;
				}
			}
			File check = (File) keepList.elementAt(oldest);
			if ( check.lastModified() < file.lastModified() ) {
				done = true;
				keepList.setElementAt(file, oldest);
				check.delete();
			}
			if ( ! done ) {
				// We didn't find a spot in the list for this one.  It is not newer than any of the files
				// in the list.  Thus, it should be removed.

				file.delete();
			}
		}
	}

	public void setNumber(int number) {
		if ( number < 0 ) {
			throw new BuildException("The number cannot be negative");
		}
		if ( number == 0 ) {
			throw new BuildException("The number cannot be zero");
		}

		this.number = number;
	}
}
