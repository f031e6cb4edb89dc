/*
 * Static helpers for tests that append to, create and delete files and directories, and read
 * separator and working-directory system properties; deleteDir treats a false result from
 * deleteFile as the signal to recurse into a directory.
 */
package com.pelrofen.devtools.ant.tests.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtil {

	public synchronized static void appendData(String path, String data)
		throws Exception {
		// getBytes uses the platform default charset.
		appendData(path, data.getBytes());
	}

	/**
	 * Static synchronized methods lock on the class, so appends made through either overload run
	 * one at a time.
	 */
	public synchronized static void appendData(String path, byte[] data)
		throws Exception {
		File file = new File(path);
		if (!file.exists()) {
			file.createNewFile();
		}
		// Seeking to the current length makes the write append rather than overwrite.
		long pos = file.length();
		RandomAccessFile rfile = new RandomAccessFile(file, "rw");
		try {
			rfile.seek(pos);
			rfile.write(data);
		} finally {
			rfile.close();
		}
	}

	public static void createDir(String dirName) throws IOException {
		File dir = new File(dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Creates missing parent directories and overwrites any existing file; an IOException is
	 * printed and reported as false.
	 */
	public static boolean createFile(String path, String fileName, String content) {
		boolean bSuccess = false;
		try {
			createDir(path);
			File file = new File(path + File.separator + fileName);
			FileWriter writer = new FileWriter(file);
			try {
				writer.write(content);
			} finally {
				writer.close();
			}
			bSuccess = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bSuccess;
	}

	// Not a plain file: delete the directory's contents recursively, then the directory itself.
	public static void deleteDir(String fileName) throws IOException {
		if (!deleteFile(fileName)) {
			File dirToDelete = new File(fileName);
			String workingDir = dirToDelete.getAbsolutePath()+ getFileSeparator();
			String[] filesInDirectory = dirToDelete.list();
			// list returns null when the path is missing or cannot be read, so recursion stops
			// there.
			if (filesInDirectory == null) {
				return;
			}
			for (int i = 0; i < filesInDirectory.length; i++) {
				deleteDir(workingDir + filesInDirectory[i]);
			}
			dirToDelete.delete();
		}
	}

	public static boolean deleteFile(String fileName) throws IOException {
		boolean bSuccess = false;
		File file = new File(fileName);
		// Directories and missing paths yield false.
		if (file.isFile() && file.delete()) {
			bSuccess = true;
		}
		return bSuccess;
	}

	public static String getFileSeparator() throws IOException {
		return System.getProperty("file.separator");
	}

	public static String getNewLine() throws IOException {
		return System.getProperty("line.separator");
	}

	public static String getWorkingDirectory() throws IOException {
		return System.getProperty("user.dir");
	}
}
