package com.pelrofen.devtools.ant.agent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Asks a remote deploy agent to write a script file and a zip file at their remote locations and
 * to run a command there. The files travel as their bytes.
 */
public class DeployCommand implements CommandMessage {
	private String commandString = null;
	private byte[] scriptFile = null;
	private String scriptFileRemoteLocation = null;
	private byte[] zipFile = null;
	private String zipRemoteLocation = null;

public DeployCommand() {
	super();
}
public String getCommandString() {
	return commandString;
}
public byte[] getScriptFile() {
	return scriptFile;
}
public String getScriptFileRemoteLocation() {
	return scriptFileRemoteLocation;
}
public byte[] getZipFile() {
	return zipFile;
}
public String getZipRemoteLocation() {
	return zipRemoteLocation;
}
public void setCommandString(String commandString) {
	this.commandString = commandString;
}
/**
 * Reads the bytes of the named local file; a null name leaves the script out.
 */
public void setScriptFile(String fileName) throws IOException {
	scriptFile = readFile(fileName);
}
public void setScriptFileRemoteLocation(String scriptFileRemoteLocation) {
	this.scriptFileRemoteLocation = scriptFileRemoteLocation;
}
/**
 * Reads the bytes of the named local file; a null name leaves the zip out.
 */
public void setZipFile(String fileName) throws IOException {
	zipFile = readFile(fileName);
}
public void setZipRemoteLocation(String zipRemoteLocation) {
	this.zipRemoteLocation = zipRemoteLocation;
}
private static byte[] readFile(String fileName) throws IOException {
	return fileName == null ? null : Files.readAllBytes(new File(fileName).toPath());
}
}
