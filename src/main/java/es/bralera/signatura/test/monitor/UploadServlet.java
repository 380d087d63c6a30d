package es.bralera.signatura.test.monitor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives the binary result of an execution (a serialized object; a byte array is kept as it is,
 * anything else as its text) and answers the id under which DownloadServlet serves it.
 */
public class UploadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * id -> {content type, bytes, configuration URL, execution name}
	 */
	private static final Map files = new Hashtable();

	private static int lastId = 0;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Object result;
		try {
			// The body must be Java-serialized: an unknown class answers 400, while a malformed
			// stream's IOException goes to the container.
			result = new ObjectInputStream(request.getInputStream()).readObject();
		} catch (ClassNotFoundException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		Object[] file;
		if (result instanceof byte[]) {
			// A byte array keeps the request's content type, possibly null, and DownloadServlet
			// serves it with that type.
			file = new Object[] {request.getContentType(), result, request.getHeader("configFilePath"), //$NON-NLS-1$
					request.getHeader("executionName")}; //$NON-NLS-1$
		} else {
			// Anything else is stored as its String.valueOf text; a null result is stored as
			// "null".
			file = new Object[] {"text/plain; charset=UTF-8", String.valueOf(result).getBytes("UTF-8"), //$NON-NLS-1$ //$NON-NLS-2$
					request.getHeader("configFilePath"), request.getHeader("executionName")}; //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Ids run "1", "2", ... and are never reused; entries are never removed, so every upload
		// stays in memory.
		String id = nextId();
		files.put(id, file);
		response.setContentType("text/plain"); //$NON-NLS-1$
		response.getWriter().print(id);
	}

	/**
	 * Synchronized so that two concurrent uploads never receive the same id; after
	 * Integer.MAX_VALUE uploads the counter wraps to a negative value.
	 */
	private static synchronized String nextId() {
		return String.valueOf(++lastId);
	}

	/**
	 * The uploaded file with that id: {content type, bytes, configuration URL, execution name}, or
	 * null.
	 */
	public static Object[] getFile(String id) {
		return (Object[]) files.get(id);
	}
}
