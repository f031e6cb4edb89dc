package com.pelrofen.devtools.ant.taskdefs;

import java.net.URLEncoder;

/**
 * Task to export one or more projects by calling the remote framework
 * 
 */
public class VAJRemoteExportProject extends VAJRemoteProjectTask {
	private String vajProjectPackagePattern = "*";
	private boolean isExportResources = true;
	private boolean isExportDebugInfo = false;
	
	public VAJRemoteExportProject() {
		super();
	}

	/**
	 * Action that Ant performs.
	 */
	public void execute() {
		log("Exporting " + projectDescriptions.size() + " project(s)");
		
		// The pattern is form-encoded so that spaces or '&' cannot split the query. "com.a.*"
		// stays unchanged, since '.' and '*' are left as they are.
		String encodedPackagePattern = URLEncoder.encode(vajProjectPackagePattern);

		StringBuffer buffer = new StringBuffer();
		buffer.append(remoteToolServletUrl);
		buffer.append("?");
		buffer.append(VAJ_PROJECT_PACKAGE_PATTERN_PARAMETER);
		buffer.append("=");
		buffer.append(encodedPackagePattern);
		buffer.append("&");
		buffer.append(VAJ_EXPORT_PROJECT_RESOURCES_PARAMETER);
		buffer.append("=");
		// Booleans are written as "true" or "false".
		buffer.append(this.isExportResources);
		buffer.append("&");
		buffer.append(VAJ_EXPORT_PROJECT_DEBUG_INFO_PARAMETER);
		buffer.append("=");
		buffer.append(this.isExportDebugInfo);
		// The trailing '&' lets the project parameters appended next begin a new pair.
		buffer.append("&");

		String partialUrl = buffer.toString();
		String fullUrl = addProjectDescriptions(partialUrl, projectDescriptions);
		
		// A null URL means no request is sent.
		if (fullUrl != null) {
			remoteAntCall(fullUrl);
		}
	}

	/**
	 * Sets the export debug info property
	 * 
	 * @param exportDebugInfo Whether debug information should be exported.
	 */
	public void setExportDebugInfo(boolean exportDebugInfo) {
		isExportDebugInfo = exportDebugInfo;
	}

	/**
	 * Sets the export resources property
	 * 
	 * @param exportResources Whether resources should be exported (default true)
	 */
	public void setExportResources(boolean exportResources) {
		isExportResources = exportResources;
	}

	/**
	 * Sets the package pattern property
	 * 
	 * @param packagePattern The package pattern to export (default *, all packages)
	 */
	public void setPackagePattern(String packagePattern) {
		this.vajProjectPackagePattern = packagePattern;
	}

}
