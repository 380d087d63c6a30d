/*
 * Upload handler that receives a multipart form, reads its first file, parses it as an X.509
 * certificate and validates it. It then forwards to /BitController with the form fields and the
 * certificate re-encoded in Base64. process drives the sequence: content-type check, upload,
 * procesarFichero, then redireccionarAccion, which reads the certificate procesarFichero stored in
 * a field. Request, response, upload and file are instance fields too, which is why process is
 * synchronized. Every exception ends in a redirect to the error page.
 */
package es.bralera.signatura.servlet;

import com.jspsmart.upload.SmartUpload;

import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Clase que se encarga de subir un certificado al servidor.
 *
 *  Clase derivada de BitUploader que se encarga de subir un certificado al servidor
 *  para poder ser incluido en la BBDD.
 *
 *
 */
public class CertificadoUpload extends BitUploader
{
	/**
	 * Set by procesarFichero and read by redireccionarAccion during the same call to process; it
	 * is instance state shared by every request handled by this object.
	 */
	private X509Certificate certificado;
 
	protected void procesarFichero() throws Exception
	{
	    // The uploaded file is copied byte by byte into a buffer sized to the file, producing the
	    // raw byte array the certificate factory parses.
	    int tamanyo = ficheroEntrada.getSize();
		int j;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(tamanyo);
		for (j = 0; j < tamanyo; j++) {
		   bos.write(ficheroEntrada.getBinaryData(j));
		}
		bos.flush();
		bos.close();

		// Intentamos interpretar el fichero como certificado X509.
		try {
			// Any failure to parse, whatever its cause, is reported as BIT-CER003, and the
			// original exception is not attached.
			certificado = CertificadoFactory.getCertificate(bos.toByteArray());
		}
		catch (Exception e) {
			throw new BitException("BIT-CER003", null, null);
		}

		// The form action decides whether the CA check below applies, and later which parameters
		// are forwarded.
		String accion = mySmartUpload.getRequest().getParameter("accion"); 

		// Al insertar un certificado de AC, comprobamos que sea de CA (extension basica)
		// o que este autofirmado
		if (("CertificadoRaizIns".equals(accion) || "CertificadoRaizSet".equals(accion)) &&
			certificado.getBasicConstraints() == -1 &&
			!certificado.getIssuerDN().getName().equals(certificado.getSubjectDN().getName())) {
			// Reached for a root-certificate insert or update when getBasicConstraints() returns
			// -1 (no CA basic constraint) and the issuer DN differs from the subject DN. Example:
			// an end-entity certificate issued by another CA is rejected, while a self-issued
			// certificate without the extension passes.
			throw new BitException("BIT-CER001", null, null);
		}
		// Comprobamos la caducidad del certificado
		Timestamp fechaCaducidad = new Timestamp(certificado.getNotAfter().getTime());
		// Compares the current time with notAfter; a certificate whose notAfter is already past is
		// rejected as BIT-CER002, whatever the action.
		if (BitFecha.getFechaCompletaActual().after(fechaCaducidad)) {
			throw new BitException("BIT-CER002", null, null);
		}
	}

	/**
	 * Synchronized because each request overwrites the request, response, mySmartUpload,
	 * ficheroEntrada and certificado fields; two concurrent requests on one instance would
	 * otherwise mix their data.
	 */
	protected synchronized void process(HttpServletRequest request, HttpServletResponse response) throws BitException
	{

		try
		{
			this.request = request;
			this.response = response;
		    String contentType = request.getHeader("CONTENT-TYPE");

	        // A missing or non-multipart content type is rejected before SmartUpload parses
	        // anything, since the file can only be read from a multipart body.
	        if (BitCadena.esCadenaVacia(contentType) ||
				!contentType.startsWith("multipart/form-data"))
			{
				BitLog.error("BitUploader: Es necesario indicar los campos method=\"post\" enctype=\"multipart/form-data\" en el formulario");
				gestionarFormularioMalConstruido();
			}
			else
			{
				/* Inicializamos. */
		        mySmartUpload = new SmartUpload();
		        mySmartUpload.initialize(config, request, response);
		        /* Recibimos el fichero. */
		        mySmartUpload.upload();
		        /* Se toma el primer fichero del formulario. */
	    	    ficheroEntrada = mySmartUpload.getFiles().getFile(0);
	
		        // isMissing means the file field arrived without content; in that case the
		        // certificate is never parsed and the missing-file handler runs instead.
		        if (!ficheroEntrada.isMissing())
		        {
						procesarFichero();
		        }
			else
		    {
		       BitLog.error("BitUploader: No se ha indicado ningun fichero de subida");
		       gestionarFicheroNoEnviado();
			}	
			// Reached only with a file: gestionarFicheroNoEnviado always throws.
			redireccionarAccion();
	      }
	    }
	    catch (Exception e)
		{
	    	e.printStackTrace();
			Throwable be;
	    	
	    	// BitException and RemoteException reach the error page unchanged; any other exception
	    	// is wrapped as BIT-CON001, with the original as cause and its text as detail.
	    	if (e instanceof BitException)
			{
	    		be = e;
				BitLog.fatal("BitUploader: Se produce una BitException: " + e.toString());
			}
			else if (e instanceof RemoteException)
			{
				be = e;
				BitLog.fatal("BitUploader: Se produce una RemoteException: " + e.toString());
			}
			else
			{
				BitLog.fatal("BitUploader: Se produce un error general: " + e.toString());
				be = new BitException("BIT-CON001", e,  e.toString());
			}
	        try {
    	    	// If the error redirect itself fails, that exception is only printed, and the
    	    	// response is left as it is.
    	    	sendErrorRedirect(request, response, "/error/error.jsp", be);
            }
        	catch(Exception e2) {
            	e2.printStackTrace();
            }
		}
	}

	protected void inicializarForward() throws Exception
	{
		// Every forward targets /BitController under the current context path and carries the
		// original accion, so the controller continues with the same action.
		forward = new BitForward("/BitController", response, request.getContextPath());
		forward.setConfig(config);
		forward.setRequest(request);
		forward.addParameter("accion", mySmartUpload.getRequest().getParameter("accion"));
	}
	
	protected void redireccionarAccion() throws Exception
	{
		inicializarForward();
		// Relies on certificado having been set by procesarFichero, which process calls first and
		// which throws before reaching here on any invalid file.
		forward.addParameter("id", mySmartUpload.getRequest().getParameter("id"));
		String accion = mySmartUpload.getRequest().getParameter("accion");
		// Validation-method actions send the certificate under a name that depends on the method
		// type: OCSP actions use ocspCertificate, and CRL actions use httpsCertificate. Example:
		// accion MetodoValidacionCRLSet forwards httpsCertificate together with the method's own
		// form fields.
		if ("MetodoValidacionOCSPIns".equals(accion) || "MetodoValidacionOCSPSet".equals(accion) ||
		    "MetodoValidacionCRLIns".equals(accion) || "MetodoValidacionCRLSet".equals(accion)) {
			if ("MetodoValidacionOCSPIns".equals(accion) || "MetodoValidacionOCSPSet".equals(accion))
				forward.addParameter("ocspCertificate", Base64.encodeBytes(certificado.getEncoded()));
			else
				forward.addParameter("httpsCertificate", Base64.encodeBytes(certificado.getEncoded()));
	        forward.addParameter("idEntorno", mySmartUpload.getRequest().getParameter("idEntorno"));
	        forward.addParameter("idProposito", mySmartUpload.getRequest().getParameter("idProposito"));
			forward.addParameter("idUnidadTiempo", mySmartUpload.getRequest().getParameter("idUnidadTiempo"));
			forward.addParameter("idTipoMetodo", mySmartUpload.getRequest().getParameter("idTipoMetodo"));
			forward.addParameter("numeroUnidadesTiempo", mySmartUpload.getRequest().getParameter("numeroUnidadesTiempo"));
			forward.addParameter("url", mySmartUpload.getRequest().getParameter("url"));
			forward.addParameter("descripcion", mySmartUpload.getRequest().getParameter("descripcion"));
			forward.addParameter("pathFichero", ficheroEntrada.getFilePathName());
			forward.addParameter("autenticado",mySmartUpload.getRequest().getParameter("autenticado"));
			forward.addParameter("usuario", mySmartUpload.getRequest().getParameter("usuario"));
			forward.addParameter("password", mySmartUpload.getRequest().getParameter("password"));
			forward.addParameter("idCertificado", mySmartUpload.getRequest().getParameter("idCertificado"));
			forward.addParameter("mantenerUsos", mySmartUpload.getRequest().getParameter("mantenerUsos"));
		}
		else {
			// Every other action is treated as root-certificate data: the DER encoding is sent as
			// certificado, along with the subject DN read from the certificate rather than from
			// the form.
			forward.addParameter("certificado", Base64.encodeBytes(certificado.getEncoded()));
			forward.addParameter("politicaCertificacion",
                    mySmartUpload.getRequest().getParameter("politicaCertificacion"));
			forward.addParameter("activo", mySmartUpload.getRequest().getParameter("activo"));
			forward.addParameter("nombreCa", mySmartUpload.getRequest().getParameter("nombreCa"));
			forward.addParameter("pathFichero", ficheroEntrada.getFilePathName());
			forward.addParameter("subject", certificado.getSubjectDN().getName());
		}
		BitLog.debug("CertificadoUpload.redireccionarAccion(): Redireccion de la accion");
		forward.goUrl();
	}
}
