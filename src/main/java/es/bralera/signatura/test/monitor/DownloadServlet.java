/*
 * Serves an uploaded execution result by id, taken from the request path: it looks the id up with
 * UploadServlet.getFile and writes the stored bytes with the stored content type, or answers 404
 * with the id.
 */
package es.bralera.signatura.test.monitor;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves an execution result uploaded to UploadServlet: DownloadServlet/&lt;id&gt;.
 */
public class DownloadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Path info "/7" gives id "7"; with no path info the id is empty.
		String id = (request.getPathInfo() == null) ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
		Object[] file = UploadServlet.getFile(id);
		if (file == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, id);
			return;
		}
		byte[] bytes = (byte[]) file[1];
		response.setContentType((String) file[0]);
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}
}
