package es.bralera.signatura.servlet;

import es.bralera.signatura.ejb.Validacion;
import es.bralera.signatura.ejb.ValidacionHome;
import es.bralera.signatura.utils.BitJsp;

import java.io.IOException;

import javax.ejb.CreateException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servicio HTTP de validaci&oacute;n de certificados al que env&iacute;an sus peticiones los clientes
 * ValidadorCertificados y ValidadorCertificados2: un POST de formulario con
 * <code>action=validate&amp;peticion=&lt;request&gt;...</code> (el XML de la petici&oacute;n,
 * codificado como valor de formulario en UTF-8) o <code>action=getListaCertificadoRaizXML</code>.
 * Pasa la petici&oacute;n al EJB Validacion y devuelve su XML de respuesta en UTF-8.
 */
public class ValidacionCertificados extends HttpServlet {

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// This must run before the first getParameter call so form values are decoded as UTF-8.
		request.setCharacterEncoding("UTF-8");
		String action = request.getParameter("action");
		String xml = null;
		try {
			// The bean is created before the action is checked, so a request with a bad action
			// also creates one.
			Validacion validacion = ((ValidacionHome) BitJsp.getHome("Validacion")).create();
			if ("validate".equals(action)) {
				xml = validacion.validate(request.getParameter("peticion"));
			} else if ("getListaCertificadoRaizXML".equals(action)) {
				xml = validacion.getListaCertificadoRaizXML();
			} else {
				// A missing action gets a 400 as well, with the text "action=null".
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "action=" + action);
				return;
			}
		} catch (CreateException cex) {
			throw new ServletException(cex);
		}
		response.setContentType("text/xml; charset=UTF-8");
		response.getWriter().write(xml);
	}
}
