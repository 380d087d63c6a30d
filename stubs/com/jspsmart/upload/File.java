/*
 * Stand-in for jspSmartUpload's com.jspsmart.upload.File (the library is not served): one file
 * input of an uploaded form, its contents held in memory. An input left empty has no file name
 * and is missing.
 */
package com.jspsmart.upload;

public class File {

	private final String filePathName;
	private final byte[] datos;

	File(String filePathName, byte[] datos) {
		this.filePathName = (filePathName == null) ? "" : filePathName;
		this.datos = datos;
	}

	public boolean isMissing() {
		return filePathName.length() == 0;
	}

	public int getSize() {
		return datos.length;
	}

	public byte getBinaryData(int index) {
		return datos[index];
	}

	/** The name as the browser sent it, which may carry the client's path. */
	public String getFilePathName() {
		return filePathName;
	}

	/** The name without the client's path. */
	public String getFileName() {
		return filePathName.substring(Math.max(filePathName.lastIndexOf('/'), filePathName.lastIndexOf('\\')) + 1);
	}
}
