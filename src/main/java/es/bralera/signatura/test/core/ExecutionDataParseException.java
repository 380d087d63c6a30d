/*
 * Checked exception for failures while reading an execution node's data. Every constructor passes
 * its message and cause unchanged to Exception, so getCause returns the wrapped error.
 */
package es.bralera.signatura.test.core;

public class ExecutionDataParseException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ExecutionDataParseException() {
		super();
	}

	/**
	 * @param message
	 */
	public ExecutionDataParseException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public ExecutionDataParseException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ExecutionDataParseException(String message, Throwable cause) {
		super(message, cause);
	}

}
