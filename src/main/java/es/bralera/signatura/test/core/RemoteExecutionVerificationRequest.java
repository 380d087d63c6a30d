/*
 * Serializable pair of an execution and a globals map, written as one object to the remote
 * verification servlet. Java serialization succeeds only if the execution and every map entry are
 * serializable too.
 */
package es.bralera.signatura.test.core;

import java.io.Serializable;
import java.util.Map;

public class RemoteExecutionVerificationRequest implements Serializable {

	
	private static final long serialVersionUID = 1L;
	Execution execution = null;
	Map globalVariables = null;

	public RemoteExecutionVerificationRequest(Execution execution, Map globalVariables) {
		this.execution = execution;
		this.globalVariables = globalVariables;
	}

	public synchronized Execution getExecution() {
		return execution;
	}

	public synchronized void setExecution(Execution execution) {
		this.execution = execution;
	}

	public synchronized Map getGlobalVariables() {
		return globalVariables;
	}

	public synchronized void setGlobalVariables(Map globalVariables) {
		this.globalVariables = globalVariables;
	}
	
	
}
