/*
 * Streams a stored document, found by the hash request parameter, back to the browser inline, with
 * a MIME type chosen from the document's class. doGet gets a ConsultaAnonima bean, fetches the
 * DocumentoData, derives name, type and bytes, and hands them to mandarRespuesta. That method
 * writes the bytes, or a 404 when any of the three is missing. Lookup errors are printed or
 * ignored rather than thrown, so they also end as a 404.
 */
package es.bralera.signatura.servlet;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.ejb.ConsultaAnonima;
import es.bralera.signatura.ejb.ConsultaAnonimaHome;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewDoc extends HttpServlet {
	
	private static final String CONTENT_TYPE = "text/html; charset=ISO-8859-15";
	
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	public void doGet(final HttpServletRequest request, final HttpServletResponse response)
	throws ServletException, IOException {
		
		String hash = request.getParameter("hash");
		BitLog.debug("Recuperando documento anÃ³nimo con hash " + hash);
		
		response.setContentType(CONTENT_TYPE);
		
		ConsultaAnonima consultaAnonima = null;
		
		try {
			ConsultaAnonimaHome hom = (ConsultaAnonimaHome) BitJsp.getHome("ConsultaAnonima");
			consultaAnonima = hom.create();
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		DocumentoData doc = null;
		
		// If the bean lookup above failed, consultaAnonima is still null and this call throws; the
		// catch leaves doc null, which leads to the 404 path.
		try {	
			doc = consultaAnonima.consultarDocumentoPorURL(hash);
		}
		catch (Exception ex) {
			// no existe
		}
		
		String nombre = null;
		String tipo = null;
		byte[] bytes = null;
		
		if (doc != null) {
			nombre = doc.getNombre();
			// A class matching none of the four constants leaves tipo null, so mandarRespuesta
			// answers 404 even though the document exists.
			String tipDoc = doc.getClase();
			if (tipDoc.equals(DocumentoData.PDF_FIRMADO)) {
				tipo = "application/pdf";
			}
			else if (tipDoc.equals(DocumentoData.SIN_FIRMAR)) {
				tipo = "application/data";
			}
			else if (tipDoc.equals(DocumentoData.SMIME)) {
				tipo = "application/smime";
			}
			else if (tipDoc.equals(DocumentoData.XADES)) {
				tipo = "application/xades";
			}
			bytes = doc.getBytes();
		}
		
		mandarRespuesta(response, nombre, tipo, bytes);
	}
	
	private void mandarRespuesta(final HttpServletResponse response, final String nombre, final String tipo, final byte[] bytes) {
		try {
			OutputStream os = response.getOutputStream();
			
			BitLog
			.debug("Recuperando documento anÃ³nimo nombre:" + nombre + " tipo:" + tipo
			+ " bytes:" + (bytes != null));
			if (nombre != null && tipo != null && bytes != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				response.setHeader("Content-Disposition", "inline;filename=" + nombre);
				response.setContentType(tipo);
				// Nothing has been read from the ByteArrayInputStream yet, so available() equals
				// bytes.length and Content-Length matches what the loop writes.
				response.setContentLength(bis.available());
				byte[] buf = new byte[1024];
				for (int numRead = bis.read(buf); numRead > 0; numRead = bis.read(buf)) {
					os.write(buf, 0, numRead);
					os.flush();
				}
			}
			else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND,
				"No se pudo obtener un documento con ese cÃ³digo");
				os.flush();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
