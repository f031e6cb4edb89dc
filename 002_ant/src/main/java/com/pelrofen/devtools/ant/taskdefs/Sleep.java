/*
 * Ant task that pauses the build for a set number of seconds, five unless setSeconds gives another
 * positive value.
 */
package com.pelrofen.devtools.ant.taskdefs;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * 
 * Sleeps for a specified period of time (default 5 seconds).
 *
 */

public class Sleep extends Task {

	private int seconds = 5;

	public void execute() {

		try {

			log("Waiting for " + seconds + " seconds");

			Thread.sleep(seconds * 1000);

		} catch ( InterruptedException e ) {

			 // An interruption is only logged; the task still ends normally.
			 log("Sleep was interrupted");

		}
	}

	public void setSeconds(int seconds)
	{
		if ( seconds <= 0 ) {
			throw new BuildException("The number of seconds, " + seconds + ", must be greater than zero");
		}

		this.seconds = seconds;
	}


}
