/*
 * Exception that carries a string type code next to its message; the public constants are the
 * codes in use, and the field starts as GENERIC until a constructor stores the given type.
 */
package com.pelravex.utils.email;

import com.pelravex.common.exception.PelravexException;

public class EmailException extends PelravexException{
	public static final String GENERIC = "generic";
	public static final String FROM_ADDRESS_FORMAT = "fromaddrformat";
	public static final String RECIPIENT_ADDRESS_FORMAT = "toaddrformat";
	public static final String ATTACHMENT = "attach";
	
	private String type =EmailException.GENERIC;
	public EmailException(String type){
		setType(type);
	}
	public EmailException(String type, String message){
		super(message);
		setType(type);		
	}
	public void setType(String newtype){
		type = newtype;
	}
	public String getType(){
		return type;
	}
}
