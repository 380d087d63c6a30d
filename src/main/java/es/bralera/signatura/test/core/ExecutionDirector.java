/*
 * Runs a set of configurable test executions. It reads an XML configuration from a URL, builds
 * each execution by reflection, then loops asking the view for an action: run, show, export or
 * end. setConfigURL must be called before start, since setUp parses the stored config text, and a
 * view must be set because every step reports through it. Global variables from the config live in
 * one map and are handed out as copies to executions and remote requests. Binary results and
 * remote verifications go by HTTP POST to servlets whose addresses are derived from the monitor
 * servlet URL.
 */
package es.bralera.signatura.test.core;

import es.bralera.signatura.test.privileged.utils.SignatureTestUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ExecutionDirector {

	public static final String ACTION_START_EXECUTIONS = "start-executions"; //$NON-NLS-1$

	public static final String ACTION_SHOW_RESULTS = "show-results"; //$NON-NLS-1$

	public static final String ACTION_EXPORT_RESULTS = "export-results"; //$NON-NLS-1$

	public static final String ACTION_DESTROY = "destroy"; //$NON-NLS-1$

	/**
	 * Parsed executions in config order; setUp replaces it with the vector the view returns, so
	 * later actions work on the user's selection only.
	 */
	private Vector executions = new Vector();

	private ExecutionView view = null;

	private String config = null;
	
	/**
	 * Address the config was read from, sent as the configFilePath header on uploads.
	 */
	private String configURL = null;

	/**
	 * Filled while parsing; a repeated execution name keeps only the last instance here.
	 */
	private Map executionMap = new Hashtable();

	/**
	 * Stays true until the destroy action, and the start loop tests it before each query.
	 */
	private SynchronizableBoolean loopQueryActions = new SynchronizableBoolean(true);

	private Map globalVariables = new Hashtable();

	/**
	 * Empty by default, so any upload or remote verification fails in new URL unless this is set.
	 */
	private String monitorServletURL = ""; //$NON-NLS-1$

	/**
	 * Operation flow
	 */
	public void start() {
		setUp();

		// Blocks on the view for each action; every action, even destroy, first resets all
		// executions to status 1.
		while (loopQueryActions.get()) {
			String action = view.queryActions();
			changeExecutionsStatus(1);
			performInternalAction(action);
		}
	}

	// -------------------
	// SERVICIOS INTERNOS
	// -------------------

	private void changeExecutionsStatus(int statusConfigured) {
		Iterator it = executions.iterator();
		while (it.hasNext()) {
			Execution execution = (Execution) it.next();
			execution.setStatus(statusConfigured, getGlobalVariables());
		}
	}

	protected void performInternalAction(String action) {
		// 1. launch executions
		if (ACTION_START_EXECUTIONS.equals(action)) {
			// start all the actions
			runExecutions();
			view.onFinalizeExecutions();
		} else if (ACTION_SHOW_RESULTS.equals(action)) {
			view.updateResults(executions);
		} else if (ACTION_DESTROY.equals(action)) {
			// Clearing the flag ends the start loop once this action returns.
			loopQueryActions.set(false);
			view.closeView();
		} else if (ACTION_EXPORT_RESULTS.equals(action)) { // export results
			// export to csv
			String export = exportResults();
			view.exportResults(export);
		}
	}

	/**
	 * exports a csv to be loaded by the excel
	 */
	protected String exportResults() {
		// Builds one pipe-separated row per active execution under an eight-column header, with
		// the platform fields taken from system properties.
		StringBuffer export = new StringBuffer();
		export
				.append("Arq|SO|JRE|Nom|Descripci\u00f3|Class|Resultat|Verificaci\u00f3\n"); //$NON-NLS-1$
		Iterator it = executions.iterator();
		int i = 0;
		while (it.hasNext()) {
			Execution ex = (Execution) it.next();
			if (ex.isActive()) {
				export.append(System.getProperty("os.arch")); //$NON-NLS-1$
				export.append('|');
				export.append(System.getProperty("os.name")); //$NON-NLS-1$
				export.append('|');
				export.append(System.getProperty("java.version")); //$NON-NLS-1$
				export.append('|');
				export.append(ex.getName());
				export.append('|');
				export.append(ex.getDescription());
				export.append('|');
				export.append(ex.getClass());
				export.append('|');
				// Verification missing at export time is computed here with the local verify
				// method.
				if (ex.getVerificationResult() == null) {
					int result = ex.verify(getGlobalVariables());
					ex.setVerificationResult(new Integer(result));
				}
				// -2 means the result has to be verified remotely
				if (ex.getVerificationResult().intValue() != -2) {
					// Result -1 has its result uploaded and the download URL written in the result
					// column; any other value writes the result's toString, or nothing when it is
					// null.
					if (ex.getVerificationResult().intValue() == -1) { // binari
						try {
							String downloadURL = uploadExecutionResultFile(ex
									.getResult(), ex.getName(), ex
									.getResultContentType());
							export.append(downloadURL);
						} catch (Exception e) {
							view.notifyFatal(e.getMessage(), e);
						}
					} else if (ex.getResult() != null) {
						export.append(ex.getResult().toString());
					}
				} else {
					// execute remote verification
					try {
						// On success the servlet's integer replaces -2; on failure -2 stays in the
						// last column and the result column is left empty.
						ex.setVerificationResult(new Integer(
								executeRemoteVerification(ex)));
					} catch (Exception e) {
						view.notifyFatal(e.getMessage(), e);
					}
				}
				export.append('|');
				export.append(ex.getVerificationResult());
				export.append('\n');
				i++;
			}
		}
		return export.toString();
	}

	/**
	 * runs all the active executions one after the other, changing the status
	 * of each one to "Finished" when it ends.
	 */
	protected void runExecutions() {
		Iterator it = executions.iterator();
		while (it.hasNext()) {
			Execution execution = (Execution) it.next();
			if (execution.isActive()) {
				try {
					// Status 2 is set before running and status 3 only when execute finishes
					// without throwing.
					execution.setStatus(2, getGlobalVariables());
					PrintStream oldOut = System.out;
					PrintStream oldErr = System.err;
					// Output and error go to the execution's own streams during execute and are
					// restored in finally, even if it throws.
					SignatureTestUtils.setOut(execution.getOut());
					SignatureTestUtils.setErr(execution.getErr());
					try {
						execution.execute(getGlobalVariables());
					} finally {
						SignatureTestUtils.setOut(oldOut);
						SignatureTestUtils.setErr(oldErr);
					}
					// The captured bytes are echoed to the restored console, decoded with the
					// platform default charset.
					System.out.println(new String(execution
							.getOutStreamBytes().toByteArray()));
					System.err.println(new String(execution
							.getErrStreamBytes().toByteArray()));
					execution.setStatus(3, getGlobalVariables());
				} catch (Exception e) {
					// A failing execution is reported and the loop goes on with the next one.
					e.printStackTrace();
					view.notifyFatal(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Inicializa el servicio
	 */
	protected void setUp() {
		if (view == null) {
			view.notifyFatal("No view configured", new Exception("No view configured")); //$NON-NLS-1$
		}
		try {
			// 1. parse XML config file
			parseXML(config);
			// The user sees every parsed execution, all are set to status 0, then the view's
			// returned vector replaces the list.
			view.showAvailableExecutions(executions);
			changeExecutionsStatus(0);
			executions = view.queryUserExecutionsConfig();
		} catch (Exception e) {
			e.printStackTrace();
			view.notifyFatal(e.getMessage(), e);
		}
	}

	/**
	 * Procesa un XML con los datos de configuracion de las actividades a
	 * realizar
	 */
	protected void parseXML(String xml) throws Exception {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		builderFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		// The already decoded text is parsed as characters.
		StringReader reader = new StringReader(xml);
		Document doc = builder.parse(new InputSource(reader));
		reader.close();
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();

		// Globals are stored before any execution node is read.
		parseGlobalOptions(doc);
		List resList = new ArrayList();

		NodeList stagesNodeList = (NodeList) xpath.evaluate(
				"/executions/execution", doc, XPathConstants.NODESET); //$NON-NLS-1$
		if (stagesNodeList != null) {
			for (int i = 0; i < stagesNodeList.getLength(); i++) {
				// Each node becomes an instance through parse, then that instance's parseData
				// reads the node's extra data, which is stored back on it.
				Execution stage = parse(stagesNodeList.item(i));
				ExecutionData stageData = stage.parseData(this,
						stagesNodeList.item(i));
				stage.setData(stageData);

				// The list is appended to, never cleared, so parsing a second config adds to the
				// first one.
				executions.add(stage);

				if (stage.getName() == null)
					throw new SAXException("execution/@name is mandatory"); //$NON-NLS-1$
				// A later execution with the same name replaces the earlier one here, while both
				// stay in the list.
				executionMap.put(stage.getName(), stage);
			}
		}
	}

	private void parseGlobalOptions(Document doc) throws Exception {
		// <global name='algo1'>text1</global>
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		NodeList globals = (NodeList) xpath.evaluate("./executions/global", //$NON-NLS-1$
				doc, XPathConstants.NODESET);
		// XPath positions start at 1, so i runs from 1 to the count. Each value is resolved
		// against globals already stored: with a='x' and then b='#{a}/y', b becomes 'x/y', while a
		// reference to a later global stays literal. A repeated name overwrites the earlier value.
		for (int i = 1; i <= globals.getLength(); i++) {
			String name = (String) xpath.evaluate("./executions/global[" + i //$NON-NLS-1$
					+ "]/@name", doc, XPathConstants.STRING); //$NON-NLS-1$
			String value = (String) xpath.evaluate("./executions/global[" + i //$NON-NLS-1$
					+ "]/text()", doc, XPathConstants.STRING); //$NON-NLS-1$
			globalVariables.put(name, DynamicQueryResolver.resolveString(value,
					globalVariables));
		}
	}

	public static Execution parse(Node item) throws Exception {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();

		// The type attribute must hold a fully qualified class name, loaded through Execution's
		// class loader.
		String _name = item.getAttributes().getNamedItem("name").getNodeValue(); //$NON-NLS-1$
		String _tipus = item.getAttributes().getNamedItem("type") != null ? item //$NON-NLS-1$
				.getAttributes().getNamedItem("type").getNodeValue() : null; //$NON-NLS-1$
		String _description = (String) xpath.evaluate("./description", item, //$NON-NLS-1$
				XPathConstants.STRING);
		if (_tipus == null)
			throw new SAXException("atribute \"type\" not defined for node " //$NON-NLS-1$
					+ _name);

		// The class needs a declared constructor taking name and description strings; the
		// description is an empty string when no description child exists.
		Class stageTipusClass = Execution.class
				.getClassLoader()
				.loadClass(_tipus);
		Constructor constructor = stageTipusClass
				.getDeclaredConstructor(new Class[] { String.class,
						String.class });
		Execution instance = (Execution) constructor.newInstance(new Object[] {
				_name, _description });

		return instance;
	}

	/**
	 * Uploads the result of the execution to the monitor server
	 * 
	 * @throws Exception
	 */
	public String uploadExecutionResultFile(Object in, String executionName, String resultContentType)
			throws Exception {
		// Both addresses come from swapping the servlet name in the monitor URL:
		// '/app/ResultsCollectorServlet' gives '/app/UploadServlet' and '/app/DownloadServlet';
		// without that name the URL is used unchanged.
		String uploadServlet = getMonitorServletURL().replace(
				"ResultsCollectorServlet", "UploadServlet"); //$NON-NLS-1$
		String downloadServlet = getMonitorServletURL().replace(
				"ResultsCollectorServlet", "DownloadServlet"); //$NON-NLS-1$
		URL uploadServletURL = new URL(uploadServlet);
		HttpURLConnection c = (HttpURLConnection) uploadServletURL
				.openConnection();
		// delivering configuration file path to the server
		// so it can mark execution file as belonging to this config file
		c.setRequestProperty("configFilePath", getConfigURL()); //$NON-NLS-1$
		// delivering the execution name to the server so it can be linked
		// with configuration paths and downloaded
		c.setRequestProperty("executionName", executionName); //$NON-NLS-1$
		c.setDoInput(true);
		c.setDoOutput(true);
		c.setRequestMethod("POST"); //$NON-NLS-1$
		c.setRequestProperty("content-type", resultContentType); //$NON-NLS-1$
		c.connect();

		// The result is sent as one Java-serialized object, so it must be serializable; closing
		// the stream ends the request body before the response is read.
		ObjectOutputStream o = new ObjectOutputStream(c.getOutputStream());
		o.writeObject(in);
		o.close();

		String response = this.readInputStream(c.getInputStream());
		c.disconnect();

		// The whole response body, read as UTF-8, is appended as the last path part of the
		// download address.
		return downloadServlet + "/" + response; //$NON-NLS-1$
	}

	/**
	 * Executes the remote execution verification for one given execution
	 * 
	 * @param ex
	 * @return the result given by the server, 0 if the request failed
	 * @throws Exception
	 */
	private int executeRemoteVerification(Execution ex) throws Exception {
		String remoteVerificationServlet = getMonitorServletURL().replace(
				"ResultsCollectorServlet", "RemoteVerificationServlet"); //$NON-NLS-1$
		URL remoteVerificationServletURL = new URL(remoteVerificationServlet);

		// The request carries the execution and a copy of the globals, serialized together as one
		// object.
		RemoteExecutionVerificationRequest verificationReq = new RemoteExecutionVerificationRequest(
				ex, getGlobalVariables());

		HttpURLConnection c = (HttpURLConnection) remoteVerificationServletURL
				.openConnection();
		c.setDoInput(true);
		c.setDoOutput(true);
		c.setRequestMethod("POST"); //$NON-NLS-1$
		c.connect();

		ObjectOutputStream o = new ObjectOutputStream(c.getOutputStream());
		o.writeObject(verificationReq);
		o.flush();
		o.close();

		String response = readInputStream(c.getInputStream());
		c.disconnect();

		// servlet canceled execution
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return 0;
		} else {
			// The body must be a plain integer, or parseInt throws to exportResults, which reports
			// it.
			return Integer.parseInt(response);
		}
	}

	/**
	 * Reads the stream to its end in 8 KB chunks, closes it and decodes all bytes as UTF-8.
	 */
	private String readInputStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedInputStream in = new BufferedInputStream(inputStream);

		byte[] b = new byte[8192];
		int read = 0;
		while ((read = in.read(b)) > 0)
			out.write(b, 0, read);
		in.close();
		return out.toString("UTF-8"); //$NON-NLS-1$
	}

	// ----------------------
	// ACCESOR & MUTATORS
	// ----------------------

	/**
	 * @return the view
	 */
	public synchronized ExecutionView getView() {
		return view;
	}

	/**
	 * set view
	 * 
	 * @param view
	 *            the view to set
	 */
	public synchronized void setView(ExecutionView view) {
		this.view = view;
	}

	/**
	 * @return the config
	 */
	public synchronized String getConfig() {
		return config;
	}

	
	/**
	 * configURL is stored first, so it changes even when reading fails, while config then keeps
	 * its earlier value.
	 */
	public synchronized void setConfigURL(String configFileURL) {
		configURL = configFileURL;
		String conf = null;
		try {
			URL f = new URL(configFileURL);
			InputStream in = f.openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int r = 0;
			while((r = in.read(buf)) != -1) {
				out.write(buf, 0, r);
			}
			//opening the xml config file and determining its charset encoding as properly
			//provided in the config tag
			conf = new String(out.toByteArray(), "UTF-8");    //$NON-NLS-1$
			// Without an encoding in the declaration the UTF-8 decoding is kept.
			int declEnd = conf.indexOf("?>");  //$NON-NLS-1$
			int encStart = conf.indexOf("encoding");  //$NON-NLS-1$
			// Only an encoding attribute found before the first '?>' counts. For
			// encoding='ISO-8859-1' the slice up to '?>' has its single quotes turned into double
			// quotes, and the text between the first two quotes, ISO-8859-1, is used to decode the
			// bytes again.
			if (encStart >= 0 && encStart < declEnd) {
				String encodingtag = conf.substring(encStart, declEnd).replace('\'', '"');
				String encoding = encodingtag.substring(encodingtag.indexOf("\"")+1, encodingtag.indexOf("\"", encodingtag.indexOf("\"")+1));    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				conf = new String(out.toByteArray(), encoding);
			}
		} catch (Exception e) {
			// Read errors and an unknown charset name are reported to the view and leave config
			// unchanged.
			view.notifyFatal("Error! " + e.getMessage(), e);  //$NON-NLS-1$
			return;
		}
		this.config = conf;
	}


	/**
	 * @return the executions
	 */
	public synchronized Vector getExecutions() {
		// Returns the live vector, not a copy.
		return executions;
	}

	/**
	 * map: String name(String) <-> Execution
	 * 
	 * @return the executionMap
	 */
	public synchronized Map getExecutionMap() {
		return executionMap;
	}

	/**
	 * A fresh copy on each call, so executions can change their map without touching the
	 * director's globals.
	 */
	public synchronized Map getGlobalVariables() {
		Map o = new Hashtable();
		o.putAll(globalVariables);
		return o;
	}

	public synchronized void setGlobalVariables(Map globalVariables) {
		// Stores the given map itself, so later changes by the caller show through.
		this.globalVariables = globalVariables;
	}

	/**
	 * @return the monitorServletURL
	 */
	public synchronized String getMonitorServletURL() {
		return monitorServletURL;
	}

	/**
	 * @param monitorServletURL
	 *            the monitorServletURL to set
	 */
	public synchronized void setMonitorServletURL(String monitorServletURL) {
		this.monitorServletURL = monitorServletURL;
	}

	public synchronized String getConfigURL() {
		return configURL;
	}
}
