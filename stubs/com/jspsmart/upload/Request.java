/*
 * Stand-in for jspSmartUpload's com.jspsmart.upload.Request (the library is not served): the text
 * fields of an uploaded form, filled by the SmartUpload stand-in.
 */
package com.jspsmart.upload;

import java.util.HashMap;
import java.util.Map;

public class Request {

	private final Map parametros = new HashMap();

	void addParameter(String nombre, String valor) {
		if (!parametros.containsKey(nombre)) {
			parametros.put(nombre, valor);
		}
	}

	/** The first value sent for the field, or null. */
	public String getParameter(String nombre) {
		return (String) parametros.get(nombre);
	}
}
