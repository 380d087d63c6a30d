/*
 * Serves the custody view for a document whose hash is the last path segment of the request. It
 * extracts the hash, asks a ConsultaAnonima bean for the custody data and forwards to
 * /viewcust.jsp with that data and the hash as request attributes. Every failure ends as a 404,
 * carrying the CustodiaException message when that is the cause.
 */
package es.bralera.signatura.servlet;

import es.bralera.signatura.data.ViewCustodiaData;
import es.bralera.signatura.ejb.ConsultaAnonima;
import es.bralera.signatura.ejb.ConsultaAnonimaHome;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.utils.BitJsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewCust extends HttpServlet {
	
	private static final String CONTENT_TYPE = "text/html; charset=ISO-8859-15";
	
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
	/**
	 * Returns everything after the last slash, e.g. /ctx/viewcust/ab12 gives ab12. With no slash,
	 * lastIndexOf gives -1, so the whole string is returned. Null comes back only when substring
	 * throws, as for a null argument.
	 */
	private String getHash(String uri) {
		try {
		    return uri.substring(uri.lastIndexOf("/")+1);
		} catch (Exception e) {
		    return null;
		}
	}
	
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
    	
        ConsultaAnonima consultaAnonima = null;
        ViewCustodiaData vcd = null;
        
        try {
            String hash = getHash(request.getRequestURI());
            // Si no ha encontrado el hash en el getRequestURI, lo saca por el getRequestURL 
            if (hash == null) {
                hash = getHash(request.getRequestURL().toString());
                if (hash == null) throw new Exception();
            }

            ConsultaAnonimaHome hom = (ConsultaAnonimaHome) BitJsp.getHome("ConsultaAnonima");
            consultaAnonima = hom.create();
            vcd = consultaAnonima.consultarCustodiaPorHash(hash);
            // Set before forwarding so the JSP output is sent as ISO-8859-15 HTML.
            response.setContentType(CONTENT_TYPE);
            request.setAttribute("viewCustodiaData", vcd);
            request.setAttribute("hash", hash);
            getServletContext().getRequestDispatcher("/viewcust.jsp").forward(request, response);
        } catch (CustodiaException cex) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, cex.getMessage());
        } catch (Exception ex) {
        	ex.printStackTrace();
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No se pudo obtener un documento con ese cÃ³digo");
        }
    }
    
}
