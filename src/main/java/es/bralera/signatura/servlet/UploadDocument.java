/*
 * Accepts a multipart POST carrying a document and form fields, checks the document class, and
 * passes the bytes and fields to the internal custody EJB, answering with an XML custody result.
 * processRequest parses the upload into a byte array and a field map. getCustodiaInterna looks up
 * and creates the EJB on each request, and sendResult serialises the ResultadoCustodia through
 * CustodiaResponseBuilderV2. Rejected classes and EJB failures are reported inside the XML with
 * custodiado false, while upload and stream failures surface as IOException.
 */
package es.bralera.signatura.servlet;

import es.bralera.signatura.custodia.CustodiaResponseBuilderV2;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.ejb.CustodiaInterna;
import es.bralera.signatura.ejb.CustodiaInternaHome;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.UnknownException;
import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitIO;
import es.bralera.signatura.utils.BitLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

public class UploadDocument extends HttpServlet {

	/**
	 * Reads the whole multipart stream before calling the EJB, because the streaming iterator
	 * yields each part once and in order; form field values are decoded as UTF-8.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {

			// Stays null when the request has no file part and is then passed to the EJB as null;
			// if several file parts arrive, each overwrites it, so only the last one's bytes are
			// kept.
			byte[] datos = null;
			BitLog.debug("Inicio de solicitud de custodia de documento via upload POST");

			// Parsear la request con FileUpload
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iter = upload.getItemIterator(request);
			Map<String, String> map = new HashMap<String, String>();
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				InputStream is = item.openStream();
				// Form fields are stored by name, so a repeated field name keeps its last value.
				if (item.isFormField()) {
					map.put(item.getFieldName(), Streams.asString(is, "UTF-8"));
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BitIO.streamCopy(is, baos);
					datos = baos.toByteArray();
					int tamanyo = datos.length;
					// The content type is used only for logging and defaults to desconocido when
					// the part declares none.
					String tipoMime = BitCadena.NVL(item.getContentType(), "desconocido");
					baos.close();
					BitLog.debug("Recibido un fichero binario de tamanyo en bytes:" + tamanyo
							+ " y mime/type:" + tipoMime);
				}
			}// fin while

			// llamar al EJB
			ResultadoCustodia resultadoCustodia = null;
			CustodiaException cux = null;

			String claseDocumento = map.get("claseDoc");
			BitLog.debug("clase de documento a custodiar:" + claseDocumento);
			// Only the four DocumentoData classes are accepted, and a missing claseDoc field also
			// lands here; the rejection goes back as a normal XML result with an UnknownException
			// and custodiado false, and the EJB is never called.
			if (claseDocumento == null || !(claseDocumento.equals(DocumentoData.SIN_FIRMAR)
					|| claseDocumento.equals(DocumentoData.PDF_FIRMADO)
					|| claseDocumento.equals(DocumentoData.SMIME) || claseDocumento
					.equals(DocumentoData.XADES))) {
				BitLog.debug("No aceptamos la custodia de tipos de documentos no soportados");
				resultadoCustodia = new ResultadoCustodia();
				cux = new UnknownException(new Exception("clase de documento de custodia no valido"));
				resultadoCustodia.setCustodiaException(cux);
				resultadoCustodia.setCustodiado(false);
				// enviar resultado de custodia
				sendResult(resultadoCustodia, response);
				return;
			}

			// The remaining fields are read without checks, so any absent one reaches custodiar_v2
			// as null.
			String nombreDocumento = map.get("nombreDoc");
			BitLog.debug("nombre de documento a custodiar:" + nombreDocumento);

			String codigoExterno = map.get("codExt");
			BitLog.debug("codigo externo de documento a custodiar:" + codigoExterno);

			String codigoExternoTipoDocumento = map.get("codExtTipDoc");
			BitLog.debug("codigo externo de tipo de documento a custodiar:"
					+ codigoExternoTipoDocumento);

			String usuario = map.get("usuario");
			BitLog.debug("usuario de aplicacion:" + usuario);
			String password = map.get("password");
			// Only a mask is logged, not the password value.
			BitLog.debug("password de aplicacion: *******");

			try {
				// obtener el EJB de custodia
				CustodiaInterna custodiaInterna = getCustodiaInterna();
				BitLog.debug("Parametros recibidos. se procede a custodiar el documento invocando al EJB");
				resultadoCustodia = custodiaInterna.custodiar_v2(datos, claseDocumento, nombreDocumento, codigoExterno,
						codigoExternoTipoDocumento, usuario, password);
				BitLog.debug("Custodia finalizada. Se procede a enviar el resultado");
			} catch (RemoteException rex) {
				// ha ocurrido un error
				// comprobar si es de custodia stricto sensu
				if (!(rex.getCause() instanceof CustodiaException)) {
					cux = new UnknownException(rex);
					rex.printStackTrace();
				} else {
					cux = (CustodiaException) rex.getCause();
					cux.printStackTrace();
				}
				if (resultadoCustodia == null) {
					resultadoCustodia = new ResultadoCustodia();
				}
				resultadoCustodia.setCustodiaException(cux);
				resultadoCustodia.setCustodiado(false);
			}
			// enviar resultado de custodia
			sendResult(resultadoCustodia, response);
		} catch (FileUploadException ex) {
			// Upload parsing failures and any other unexpected exception are converted to
			// IOException via toString, while an IOException is rethrown unchanged.
			ex.printStackTrace();
			throw new IOException(ex.toString());
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IOException(ex.toString());
		}

	}

	/**
	 * Builds the whole XML response in memory first, so its length can be set as Content-Length
	 * before any byte is written.
	 */
	private void sendResult(ResultadoCustodia resultadoCustodia, HttpServletResponse response)
			throws IOException {
		CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
		// Se genera una respuesta V2
		custodiaResponseBuilder = new CustodiaResponseBuilderV2();

		byte[] respuesta = custodiaResponseBuilder.buildCustodiaResponseXML(resultadoCustodia);
		// preparar la respuesta
		response.setContentType("text/xml;charset=UTF-8");
		response.setContentLength(respuesta.length);
		ServletOutputStream output = null;

		try {

			output = response.getOutputStream();
			for (int i = 0; i < respuesta.length; i++) {
				output.write(respuesta[i]);
			}
			output.flush();
		} catch (Exception e) {
			BitLog.debug("Error inesperado enviando el resultado de custodia");
			// Any write failure is replaced by an IOException with a fixed message and no attached
			// cause; the finally block still closes the stream.
			throw new IOException("error al enviar la respuesta de custodia");

		} finally {
			BitLog.debug("Finalizacion del envio de la respuesta de custodia");
			if (output != null)
				output.close();

		}

	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET is refused by throwing, so the container reports an error instead of a custody
		// result.
		throw new IOException("GET no permitido");

	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Returns a short description of the servlet.
	 * 
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Short description";
	}

	/**
	 * Does a fresh JNDI lookup and EJB create on every call. NamingException and CreateException
	 * become a RemoteException carrying only the message.
	 */
	private CustodiaInterna getCustodiaInterna() throws RemoteException {
		CustodiaInternaHome custodiaInternaHome = null;
		CustodiaInterna custodiaInterna = null;
		try {
			InitialContext jndiContext = new InitialContext();
			// The java:comp/env name resolves through an ejb reference declared for this
			// component.
			Object ref = jndiContext.lookup("java:comp/env/ejb/CustodiaInterna");
			// narrow is used because the home may be a remote IIOP stub that a plain cast would
			// not accept.
			custodiaInternaHome = (CustodiaInternaHome) PortableRemoteObject.narrow(ref,
					CustodiaInternaHome.class);
			custodiaInterna = custodiaInternaHome.create();
		} catch (NamingException nex) {
			throw new RemoteException(nex.getMessage());
		} catch (CreateException cex) {
			throw new RemoteException(cex.getMessage());
		}
		return custodiaInterna;
	}
}
