package es.bralera.signatura.servlet;

import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.data.MetodoValidacionListadoData;
import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.UsoData;
import es.bralera.signatura.dominio.TipoMetodo;
import es.bralera.signatura.ejb.Gestion;
import es.bralera.signatura.ejb.GestionHome;
import es.bralera.signatura.ejb.Validacion;
import es.bralera.signatura.ejb.ValidacionHome;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.CRL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Clase con capacidad para servir una CRL
 *
 *  Esta clase envia una CRL de X509 con formato binario. Se invoca desde un navegador
 *   introduciendo el identificador o el nombre del certificado raiz, el entorno y el proposito
 *   como parametros del get. A partir de esto se obtienen los metodos de validacion asociados
 *   quedandose con el que sea (si existe) una CRL para enviarla al navegador.
 * 
 * 
 */
public class CRLServlet extends HttpServlet {

	/**
	 * Content type bound to this servlet.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=ISO-8859-15";

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Process the HTTP Get request
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		CertificadoRaizData certificadoRaiz = null;
		Gestion gestion = null;
		Validacion validacion = null;
		MetodoValidacionListadoData listMet = null;
		UsoData uso = null;
		CRL crl = null;
        String nombre = request.getParameter("nombre");
        String id = request.getParameter("id");
        String entorno = request.getParameter("entorno");
        String proposito = request.getParameter("proposito");
        try
        {
        	gestion = ((GestionHome) BitJsp.getHome("Gestion")).create();
        	validacion = ((ValidacionHome) BitJsp.getHome("Validacion")).create();
	        // id takes precedence over nombre; with neither parameter, the 404 path of mandarCRL
	        // is used and nothing is looked up.
	        if (id != null)
				certificadoRaiz = gestion.getCertificadoRaiz(new Integer(id));
			else if (nombre != null)
				certificadoRaiz = gestion.getCertificadoRaiz(nombre);
			else {
				mandarCRL(response, null);
				return;
			}
            // Se procede a comprobar los metodos de validacion asociados a la AC 
			if (entorno != null && proposito != null && certificadoRaiz != null) {
	            uso = new UsoData();
	            // Environment and purpose identifiers are upper-cased before lookup, so "pro" and
	            // "PRO" select the same use.
	            uso.setIdEntorno(entorno.toUpperCase());
	            uso.setIdProposito(proposito.toUpperCase());
				listMet = gestion.getListaMetodosUso(certificadoRaiz.getId(), uso);
				// Stops at the first method that yields a CRL; later methods are not examined.
				for (int i = 0; i < listMet.getNumeroFilas() && crl == null; i++) {
					try {
						MetodoValidacionData met = (MetodoValidacionData) listMet.getData(i);
						if (met.getIdTipoMetodo().equals(TipoMetodo.TIPOMET_CRL.getCodigoLOV())) {
							// A cached request for this method and root certificate is preferred;
							// only on a cache miss is the CRL fetched from the validators.
							PeticionData pet = validacion.buscaCache(met, null, certificadoRaiz.getId());
							if (pet != null) {
								crl = pet.getCrl();
							}
							else {
								CRL[] listCRL = (CRL[]) met.getCertificateValidators(null);
								if (listCRL != null) {
									// Only the first validator returned is used; buscarCRL loads
									// the list for the root certificate's X509.
									crl = listCRL[0];
		                            crl.buscarCRL(certificadoRaiz.getCertificadoX509());
								}
							}
						}
					}
					catch (BitException bex) {
						BitLog.debug("La CRL no es valida por que: "
								+ bex.getTextoAdicional());
						// An invalid CRL is discarded so the loop may try the next validation
						// method.
						crl = null;
					} 
				}
			}
			mandarCRL(response, crl);
        }
        catch (Exception e) {
        	e.printStackTrace();
        	if (!response.isCommitted())
        		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
 	}
	
	private void mandarCRL(HttpServletResponse response, CRL crl) {
		int car;
		try {
			OutputStream out = response.getOutputStream();
	        if (crl == null) { 
				// Status 404 with an empty body; the content type set in doGet stays text/html.
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				out.flush();
			}
			else {
				ByteArrayInputStream bis = new ByteArrayInputStream(crl.getX509CRL().getEncoded());
				// Binary DER encoding with the PKIX CRL media type; the length is known up front
				// from the byte array.
				response.setContentType("application/pkix-crl");
				response.setContentLength(bis.available());
				car = bis.read();
				// Copies one byte at a time until read returns -1 at the end of the array.
				while (car != -1) {
					out.write(car);
					car = bis.read();
				}
				out.flush();
			}
		}
        catch (Exception e) {
        	e.printStackTrace();
        }
    }

}
