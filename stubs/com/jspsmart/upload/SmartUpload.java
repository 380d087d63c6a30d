/*
 * Stand-in for jspSmartUpload's com.jspsmart.upload.SmartUpload (the library is not served), with
 * the members BitUploader and CertificadoUpload call. upload() hands the multipart/form-data
 * parsing to commons-fileupload: the file inputs become Files in form order, the other fields the
 * parameters of getRequest().
 */
package com.jspsmart.upload;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SmartUpload {

	private HttpServletRequest request;
	private final Files files = new Files();
	private final Request parametros = new Request();

	public void initialize(ServletConfig config, HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		this.request = request;
	}

	/**
	 * Reads the multipart body of the request. Text fields are decoded with the request's
	 * character encoding (ISO-8859-1 when it has none).
	 */
	public void upload() throws ServletException, IOException {
		String codificacion = request.getCharacterEncoding();
		if (codificacion == null) {
			codificacion = "ISO-8859-1";
		}
		List items;
		try {
			items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
		} catch (FileUploadException e) {
			throw new ServletException(e.getMessage(), e);
		}
		for (Iterator it = items.iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			if (item.isFormField()) {
				parametros.addParameter(item.getFieldName(), item.getString(codificacion));
			} else {
				files.addFile(new File(item.getName(), item.get()));
				item.delete();
			}
		}
	}

	public Files getFiles() {
		return files;
	}

	public Request getRequest() {
		return parametros;
	}
}
