package es.bralera.signatura.test.core;

import java.util.Map;

/**
 * Verification done on the server side for results the client cannot check.
 */
public interface RemoteExecutionVerification {

	/**
	 * verifies the execution result
	 * @param execution
	 * @param globalVariables
	 * @return 1 if OK, 0 if resut unsuccessful, -1 if unknown
	 */
	public Integer verify(Execution execution, Map globalVariables);
}
