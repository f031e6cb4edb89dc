package com.pelrofen.devtools.ant.taskdefs;

/**
 * Task to load one or more projects by calling the remote framework.
 */
public class VAJRemoteLoadProjects extends VAJRemoteProjectTask implements VAJRemoteToolConstants {
	
	public VAJRemoteLoadProjects() {
		super();
	}


	/**
	 * Action that Ant performs.
	 */
	public void execute() {
		log("Loading " + projectDescriptions.size() + " project(s)");
		
		// No other parameters are sent, so the project descriptions follow the '?' directly.
		String partialUrl = remoteToolServletUrl + '?';
		String fullUrl = addProjectDescriptions(partialUrl, projectDescriptions);
		
		if (fullUrl != null) {
			remoteAntCall(fullUrl);
		}
	}

}
