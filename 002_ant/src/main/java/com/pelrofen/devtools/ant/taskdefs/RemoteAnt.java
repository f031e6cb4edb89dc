package com.pelrofen.devtools.ant.taskdefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Triggers a remote Ant process through a URL and logs its output.
 */

public class RemoteAnt extends Task {

	private String url = null;

	/**
	 * Requires url. A non-200 HTTP status fails before the body is read. Non-HTTP connections skip
	 * the status check.
	 */
	public void execute() throws BuildException {

		URL		url = null;

		boolean		failed = false;

		if ( this.url == null ) {
			throw new BuildException("The url of the remote Ant process must be specified");
		}

		try {
			url = new URL(this.url);
		} catch ( MalformedURLException e ) {
			throw new BuildException(e.toString());
		}

		log("Getting: " + this.url);

		try {

			URLConnection	connection = url.openConnection();

			connection.connect();

			if ( connection instanceof HttpURLConnection ) {

				HttpURLConnection	httpConnection = (HttpURLConnection) connection;

				if ( httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
					throw new BuildException("Invalid return code: " + httpConnection.getResponseCode() + "from remote server");
				}
			}

			BufferedReader	input = null;
	
			try {

				// Try up to 3 times to open the input stream before failing.

				for (int i = 0; input == null & i < 3; ++i ) {
					try {
						InputStream	stream = connection.getInputStream();
						input = new BufferedReader(new InputStreamReader(stream));
					} catch ( IOException e ) {
						log("Error opening connection " + e);
					}
				}

			
				if ( input == null ) {
					throw new BuildException("Can't open input stream to " + this.url);
				}

				for (String line = input.readLine(); line != null; line = input.readLine()) {

					// Rip "BUILD FAILED" from any output that might be from the
					// remote Ant process...we control the return status of this task.

					if ( line.trim().startsWith("BUILD FAILED") ) {

						failed = true;

					} else {

						log(line);
					}
				}

			} finally {

				// Closed even when reading throws.
				if ( input != null ) {
					input.close();
				}
			}

		} catch ( IOException e ) {
			throw new BuildException(e.toString());
		}

		if ( failed ) {
			throw new BuildException("The remote Ant process failed!");
		}
	}

	public void setUrl(String url) {

		this.url = url;
	}

}
