/*
 * Stand-in for jspSmartUpload's com.jspsmart.upload.Files (the library is not served): the file
 * inputs of an uploaded form, in form order, filled by the SmartUpload stand-in.
 */
package com.jspsmart.upload;

import java.util.ArrayList;
import java.util.List;

public class Files {

	private final List files = new ArrayList();

	void addFile(File file) {
		files.add(file);
	}

	/**
	 * @throws IllegalArgumentException when the form has no file input at that index
	 */
	public File getFile(int index) {
		if (index < 0 || index >= files.size()) {
			throw new IllegalArgumentException("Files' name is invalid or does not exist: " + index);
		}
		return (File) files.get(index);
	}
}
