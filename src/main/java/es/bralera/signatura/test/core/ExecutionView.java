package es.bralera.signatura.test.core;

import java.util.Vector;

/**
 * User interface contract the director calls back for every step of the run.
 */
public interface ExecutionView {

	/**
	 * Notifies a fatal execution from the directors
	 * 
	 * @param errMsg
	 */
	public void notifyFatal(String errMsg, Exception e);

	/**
	 * Shows a list of executions to choose.
	 * @param executions
	 */
	public void showAvailableExecutions(Vector executions);

	/**
	 * Shows a config window and queries the user for options.
	 * @return vector executions configured to run
	 */
	public Vector queryUserExecutionsConfig();

	/**
	 * Shows a GUI where actions can be selected
	 */
	public String queryActions();

	/**
	 * Updates and shows the results of the last executions updated.
	 * @param executions
	 */
	public void updateResults(Vector executions);

	/**
	 * Closes the view
	 */
	public void closeView();

	/**
	 * Exports the results to csv
	 */
	public void exportResults(String export);

	/**
	 * Callback invoked when all executions have completed
	 */
	public void onFinalizeExecutions();

}
