package es.bralera.signatura.test.monitor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Monitor of the test console: collects the results that the test applications export (the
 * director's export text, one line per execution), shown by results.jsp. Its URL is the monitor
 * URL of the applications; the other monitor servlets are named after it.
 */
public class ResultsCollectorServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Exports received, oldest first: {date, configuration URL, export text}.
	 */
	private static final Vector results = new Vector();

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Decoded as UTF-8, which is the encoding TestStandaloneApp.exportResults sends.
		String export = new String(request.getInputStream().readAllBytes(), "UTF-8"); //$NON-NLS-1$
		// A new formatter per request, because SimpleDateFormat is not thread-safe; the time is
		// the server's local time.
		String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()); //$NON-NLS-1$
		// A missing configFilePath header is stored as null; Vector's synchronized add lets
		// concurrent posts append without an extra lock.
		results.add(new String[] {date, request.getHeader("configFilePath"), export}); //$NON-NLS-1$
		response.setContentType("text/plain"); //$NON-NLS-1$
		response.getWriter().print("OK"); //$NON-NLS-1$
	}

	/**
	 * The exports received, oldest first: {date, configuration URL, export text}.
	 */
	public static List getResults() {
		// A copy, so callers can iterate while new exports arrive; the String[] entries themselves
		// are shared.
		return new Vector(results);
	}
}
