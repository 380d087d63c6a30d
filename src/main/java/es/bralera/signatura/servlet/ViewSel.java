/*
 * Returns the encoded bytes of one stamp, chosen by the hash and id request parameters, as an
 * inline application/data download. doGet looks up the SelloData through a ConsultaAnonima bean
 * and names it from its type and id. mandarRespuesta writes it in 1024-byte chunks, or sends a 404
 * when the stamp or its bytes are missing.
 */
package es.bralera.signatura.servlet;

import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.ejb.ConsultaAnonima;
import es.bralera.signatura.ejb.ConsultaAnonimaHome;
import es.bralera.signatura.utils.BitJsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewSel extends HttpServlet {
	
	private static final String CONTENT_TYPE = "application/data";
	
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	public void doGet(final HttpServletRequest request, final HttpServletResponse response)
	throws ServletException, IOException {
		
		String hash = request.getParameter("hash");
		String id = request.getParameter("id");
		
		response.setContentType(CONTENT_TYPE);
		
		ConsultaAnonima consultaAnonima = null;
		
		try {
			ConsultaAnonimaHome hom = (ConsultaAnonimaHome) BitJsp.getHome("ConsultaAnonima");
			consultaAnonima = hom.create();
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		SelloData sel = null;
		
		// Any failure here, including a null bean from a failed lookup, is swallowed and leaves
		// sel null, which becomes a 404.
		try {	
			sel = consultaAnonima.consultarSelloPorId(hash, id);
		}
		catch (Exception ex) {
			// no existe
		}
		
		String nombre = null;
		byte[] bytes = null;
		
		if (sel != null) {
			// Builds the download name by plain concatenation, e.g. type FIRMANTE and id 7 give
			// SelloFIRMANTE7; no extension is added.
			nombre = "Sello" + sel.getTipo() + sel.getId();
			bytes = sel.getEncoded();
		}
		
		mandarRespuesta(response, nombre, bytes);
	}
	
	private void mandarRespuesta(final HttpServletResponse response, final String nombre, final byte[] bytes) {
		try {
			OutputStream os = response.getOutputStream();
			
			if (nombre != null && bytes != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				// The content type is not set again here; it stays the application/data set in
				// doGet.
				response.setHeader("Content-Disposition", "inline;filename=" + nombre);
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
