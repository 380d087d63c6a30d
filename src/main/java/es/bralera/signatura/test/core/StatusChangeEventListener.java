package es.bralera.signatura.test.core;

import java.util.Map;

/**
 * Notified on status changes of an execution.
 */
public interface StatusChangeEventListener {

	/**
	 * Invoked when the status of an execution changes
	 */
	public void executionStatusUpdated(Execution ex, Map globalVars, int oldStatus, int newStatus);
}
