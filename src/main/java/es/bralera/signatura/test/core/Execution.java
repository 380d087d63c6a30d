package es.bralera.signatura.test.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * One test of the configuration: the director creates it by its (name, description) constructor,
 * gives it the data read from its node, runs it and asks it to verify its result. Serializable, so
 * it can travel to the server in a remote verification request (its output streams stay behind).
 */
public abstract class Execution implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = null;

	private String description = null;

	private boolean active = true;

	/**
	 * 0 parsed, 1 waiting for an action, 2 running, 3 finished.
	 */
	private int status = 0;

	private Object result = null;

	private Integer verificationResult = null;

	private ExecutionData data = null;

	private transient ByteArrayOutputStream outStreamBytes = new ByteArrayOutputStream();

	private transient ByteArrayOutputStream errStreamBytes = new ByteArrayOutputStream();

	private transient PrintStream out = new PrintStream(outStreamBytes, true);

	private transient PrintStream err = new PrintStream(errStreamBytes, true);

	public Execution(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Runs the test, leaving what it produced (or the exception it expects) as the result.
	 */
	public abstract void execute(Map globalVariables) throws Exception;

	/**
	 * @return 1 if the result is right, 0 if it is wrong, -1 if it is a binary result to be uploaded
	 *         to the monitor, -2 if the monitor has to verify it (RemoteVerificationServlet)
	 */
	public abstract int verify(Map globalVariables);

	/**
	 * Reads the execution's data from its node of the configuration.
	 */
	public ExecutionData parseData(ExecutionDirector executionDirector, Node item) throws ExecutionDataParseException {
		ExecutionData d = new ExecutionData();
		d.parseData(executionDirector, item);
		return d;
	}

	/**
	 * Starting to run (2) clears the result, the verification and the output of a previous run.
	 */
	public synchronized void setStatus(int status, Map globalVariables) {
		if (status == 2) {
			result = null;
			verificationResult = null;
			outStreamBytes = new ByteArrayOutputStream();
			errStreamBytes = new ByteArrayOutputStream();
			out = new PrintStream(outStreamBytes, true);
			err = new PrintStream(errStreamBytes, true);
		}
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public synchronized boolean isActive() {
		return active;
	}

	/**
	 * A view leaves an execution out of the runs and exports by deactivating it.
	 */
	public synchronized void setActive(boolean active) {
		this.active = active;
	}

	public synchronized Object getResult() {
		return result;
	}

	public synchronized void setResult(Object result) {
		this.result = result;
	}

	/**
	 * Content type of a binary result, for its upload.
	 */
	public String getResultContentType() {
		return "application/octet-stream"; //$NON-NLS-1$
	}

	public synchronized Integer getVerificationResult() {
		return verificationResult;
	}

	public synchronized void setVerificationResult(Integer verificationResult) {
		this.verificationResult = verificationResult;
	}

	public synchronized ExecutionData getData() {
		return data;
	}

	public synchronized void setData(ExecutionData data) {
		this.data = data;
	}

	/**
	 * Standard output of the execution while it runs.
	 */
	public synchronized PrintStream getOut() {
		return out;
	}

	public synchronized PrintStream getErr() {
		return err;
	}

	public synchronized ByteArrayOutputStream getOutStreamBytes() {
		return outStreamBytes;
	}

	public synchronized ByteArrayOutputStream getErrStreamBytes() {
		return errStreamBytes;
	}
}
