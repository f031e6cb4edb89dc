package com.pelrofen.devtools.ant.taskdefs;

import java.io.IOException;

import org.apache.tools.ant.taskdefs.Execute;

/**
 * Runs a process, either waiting for it to end or leaving it to run on after the build.
 */
public class Launcher extends Execute {
public Launcher() {
	super();
}
public void execute(boolean waitForProcessToEnd) throws IOException {
	if (waitForProcessToEnd) {
		execute();
	} else {
		spawn();
	}
}
}
