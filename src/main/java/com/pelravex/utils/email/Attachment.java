/*
 * Pairs an attachment's file name with a stream supplying its content.
 */
package com.pelravex.utils.email;

import java.io.InputStream;

public class Attachment {
	public String filename;
	public InputStream data;
	public Attachment(String filename, InputStream data) {
		this.filename = filename;
		this.data = data;
	}

}
