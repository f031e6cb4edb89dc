/*
 * Ant task that sends one deploy request to a remote agent over a TCP socket and logs the reply.
 * execute builds a DeployCommand from the attributes and opens hostName:port. It writes the
 * command as a serialized object, then reads back one object, which must be a String. The reply is
 * stored for getReply, and any communication or type failure ends the build. port must be set
 * before execute runs.
 */
package com.pelrofen.devtools.ant.taskdefs;

import com.pelrofen.devtools.ant.agent.CommandMessage;
import com.pelrofen.devtools.ant.agent.DeployCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class RemoteDeployCommand extends Task {

	private String command = null;

	private String remoteScriptFileLocation = null;
	
	private String remoteZipFileLocation = null;
	
	private String scriptFileName = null;
	
	private String zipFileName = null;
	
	private String reply = null;
	
	private String hostName = null;
	
	private Integer port = null;

	public void execute() throws BuildException {
		
		CommandMessage	commandMessage = getCommandMessage();
		
		Socket socket = null;
		ObjectOutputStream writer = null;
		ObjectInputStream reader = null;
		try {
			// port is unboxed here, so it must be set before execute runs.
			socket = getSocket(port.intValue());
			
			// The output stream is created and written before the input stream is opened. An
			// ObjectInputStream constructor blocks until it reads the peer's stream header, so the
			// request goes out first.
			writer = getObjectWriter(socket);
			
			writer.writeObject(commandMessage);//transmit this CommandMessage to the server
			
			reader = getObjectReader(socket);
			
			Object object = reader.readObject();
			
			if ( object instanceof String ) {
				this.setReply((String)object);
				
				log(reply);
			} else {
				throw new BuildException("BUILD FAILED: incorrect reply type!");
			}
		} catch (IOException e) {
			log(e.getMessage());
			throw new BuildException("BUILD FAILED: error encountered communicating to remote host [" + hostName + "]");
		} catch (ClassNotFoundException cnfe) {
			throw new BuildException("BUILD FAILED: incorrect reply type!");
		} finally {
			// Close failures are only printed and never fail the build, since the reply has
			// already been handled.
			try {
				if (writer != null) {
					writer.close();
				}
				
				if (reader != null) {
					reader.close();
				}
				
				if (socket != null) {
					socket.close();
				}
			} catch (IOException fe) {
				fe.printStackTrace();
				System.out.println("Exception thrown attempting to close the client socket!" + fe.getMessage());
			}
		}
	}
	
	private CommandMessage getCommandMessage()
		throws BuildException
	{
		DeployCommand	result = new DeployCommand();
		
		try {
			// DeployCommand's setters declare IOException; it is rethrown with its cause as a
			// BuildException.
			result.setCommandString(this.command);

			result.setScriptFile(this.scriptFileName);
			
			result.setScriptFileRemoteLocation(this.remoteScriptFileLocation);

			result.setZipFile(this.zipFileName);
			
			result.setZipRemoteLocation(this.remoteZipFileLocation);
		} catch (IOException ex) {
			throw new BuildException("error while setting remote command object", ex);
		}
		
		return result;
	}

	private ObjectInputStream getObjectReader(Socket socket) throws IOException {
		InputStream inputStream = socket.getInputStream();
		ObjectInputStream objectReader = new ObjectInputStream(inputStream) {
			// A plain String reply is serialized without a class descriptor and never reaches this
			// method. Any other object names its class here and is refused before it is built;
			// execute then reports the ClassNotFoundException as an incorrect reply type.
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// the reply is expected to be a String
				if ( !String.class.getName().equals(desc.getName()) ) {
					throw new ClassNotFoundException(desc.getName());
				}
				return super.resolveClass(desc);
			}
		};
		return objectReader;
	}

	private ObjectOutputStream getObjectWriter(Socket socket) throws IOException {
		OutputStream outputStream = socket.getOutputStream();
		ObjectOutputStream objectWriter = new ObjectOutputStream(outputStream);
		return objectWriter;
	}

	/**
	 * @return Returns the reply.
	 */
	public String getReply() {
		return reply;
	}
	/**
	 * Opens a socket to the remote host.
	 * @return Socket
	 * @param port int
	 */
	private Socket getSocket(int port) throws IOException {
		Socket socket = new Socket(this.hostName, port);
		
		// the I/O streams should now be open
		return socket;
	}

	public void setCommand(String newCommand) {
		command = newCommand;
	}

	public void setHostName(String newHostName) {
		hostName = newHostName;
	}

	public void setPort(Integer newPort) {
		port = newPort;
	}

	public void setRemoteScriptFileLocation(String newRemoteScriptFileLocation) {
		remoteScriptFileLocation = newRemoteScriptFileLocation;
	}

	public void setRemoteZipFileLocation(String newRemoteZipFileLocation) {
		remoteZipFileLocation = newRemoteZipFileLocation;
	}

	/**
	 * @param newReply The reply to set.
	 */
	private void setReply(String newReply) {
		reply = newReply;
	}

	public void setScriptFileName(String newScriptFileName) {
		scriptFileName = newScriptFileName;
	}

	public void setZipFileName(String newZipFileName) {
		zipFileName = newZipFileName;
	}

}
