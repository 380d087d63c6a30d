package es.bralera.signatura.test.views;

import es.bralera.signatura.test.core.Execution;
import es.bralera.signatura.test.core.ExecutionDirector;
import es.bralera.signatura.test.core.ExecutionView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

/**
 * Runs the executions of a configuration without a user. In "Servlet" mode (started by
 * TestServlet) every execution is run, and the results are exported to the monitor: the export
 * URL is the monitor's ResultsCollectorServlet, from which the director derives the upload,
 * download and remote verification servlets.
 */
public class TestStandaloneApp implements ExecutionView {

	public static final String MODE_SERVLET = "Servlet"; //$NON-NLS-1$

	private String configURL = null;

	private String exportURL = null;

	private Vector executions = new Vector();

	private Vector actions = new Vector();

	/**
	 * @param mode the only mode is "Servlet"
	 * @param configURL URL of the XML configuration of the executions
	 * @param export URL of the monitor's ResultsCollectorServlet; null runs the executions without
	 *            exporting their results
	 */
	public void start(String mode, String configURL, String export) {
		// "Servlet" is the only mode accepted; any other value, null included, throws.
		if (!MODE_SERVLET.equals(mode)) {
			throw new IllegalArgumentException("Unknown mode: " + mode); //$NON-NLS-1$
		}
		this.configURL = configURL;
		this.exportURL = export;
		// The director pulls these one at a time through queryActions, in this order: start, then
		// export, then destroy.
		actions.add(ExecutionDirector.ACTION_START_EXECUTIONS);
		if (export != null) {
			actions.add(ExecutionDirector.ACTION_EXPORT_RESULTS);
		}
		actions.add(ExecutionDirector.ACTION_DESTROY);

		ExecutionDirector director = new ExecutionDirector();
		director.setView(this);
		director.setConfigURL(configURL);
		if (export != null) {
			// Without an export URL the director is given no monitor URL.
			director.setMonitorServletURL(export);
		}
		director.start();
	}

	public void notifyFatal(String errMsg, Exception e) {
		System.err.println(errMsg);
		e.printStackTrace();
	}

	/**
	 * Keeps the list it was shown, so queryUserExecutionsConfig selects every execution.
	 */
	public void showAvailableExecutions(Vector executions) {
		this.executions = executions;
		Iterator it = executions.iterator();
		while (it.hasNext()) {
			Execution ex = (Execution) it.next();
			System.out.println("Execution " + ex.getName() + ": " + ex.getDescription()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Every execution runs.
	 */
	public Vector queryUserExecutionsConfig() {
		return executions;
	}

	/**
	 * Start, export (with an export URL), destroy.
	 */
	public String queryActions() {
		// Throws ArrayIndexOutOfBoundsException if asked more often than actions were queued:
		// twice without an export URL, three times with one.
		return (String) actions.remove(0);
	}

	public void updateResults(Vector executions) {
		Iterator it = executions.iterator();
		while (it.hasNext()) {
			Execution ex = (Execution) it.next();
			System.out.println(ex.getName() + ": " + ex.getResult() + " (" + ex.getVerificationResult() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Nothing to close: this view has no window.
	 */
	public void closeView() {
	}

	/**
	 * Posts the export to the monitor's ResultsCollectorServlet, with the configuration it comes
	 * from.
	 */
	public void exportResults(String export) {
		try {
			// exportURL is non-null only when start received an export URL, the only case in which
			// the export action is queued.
			HttpURLConnection c = (HttpURLConnection) new URL(exportURL).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST"); //$NON-NLS-1$
			// ResultsCollectorServlet stores this header next to the export text.
			c.setRequestProperty("configFilePath", configURL); //$NON-NLS-1$
			c.setRequestProperty("content-type", "text/plain; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			OutputStream out = c.getOutputStream();
			out.write(export.getBytes("UTF-8")); //$NON-NLS-1$
			out.close();
			// getResponseCode completes the request; any status other than 200 is reported as a
			// failure.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Export to " + exportURL + ": HTTP " + c.getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			c.disconnect();
		} catch (Exception e) {
			// Failures are reported through notifyFatal instead of being thrown to the director.
			notifyFatal(e.getMessage(), e);
		}
	}

	public void onFinalizeExecutions() {
		System.out.println("Executions finished"); //$NON-NLS-1$
	}
}
