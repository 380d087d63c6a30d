package es.bralera.signatura.servlet;

import es.bralera.signatura.custodia.UnidadSellado;
import es.bralera.signatura.error.GeneracionSelloException;
import es.bralera.signatura.utils.BitIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Servlet que reenvía las peticiones de sello de tiempo a la unidad de sellado.
 */
public class TimestampProxyServlet extends HttpServlet {
    
    /**
     * Formatted from 1 ms after the epoch in the JVM's default time zone; a date in the past marks
     * every reply as already expired.
     */
    public static final String DATE_ONE = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).format(new Date(1));
    /**
     * Marker message used to tell an empty request body apart from every other failure.
     */
    private static final String NO_REQUEST = "No request.";

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        generateTimestamp(req, resp);
    }

    /**
     * GET is handled like POST; a GET usually has no body and so gets 400.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        generateTimestamp(req, resp);
    }

    /**
     * Se genera el sello de tiempo devolviendo el resultado en la respuesta web
     * 
     * @param req Solicitud recibida.
     * @param resp Respuesta a devolver.
     */
    private void generateTimestamp(final HttpServletRequest req, final HttpServletResponse resp) {
        // Clears any headers and buffered output first, so only the headers set below are sent.
        resp.reset();
        resp.addHeader("Expires", DATE_ONE);
        
        resp.setDateHeader("Last-Modified", new Date().getTime());
        
        try {

            // Recuperamos la peticion de TimeStamp
            final TimeStampRequest tstReq = recoverTimestampRequest(req);

            // Consultamos el timestamp
            final TimeStampResponse outTst = queryTimestamp(tstReq);
        	
        	
            resp.setContentType("application/timestamp-reply");
            
            final OutputStream out = resp.getOutputStream();
            BitIO.writeBytes(out, outTst.getEncoded());
        } catch (final Throwable t) {
        	// Matching is by exact message text, so NO_REQUEST must stay the message thrown for an
        	// empty body.
        	if (!NO_REQUEST.equals(t.getMessage())) {
				// Cualquier otra excepción es un error, para ese caso mostramos la traza del error y devolvemos un error de respuesta.
        		Logger.getLogger(getClass()).error(t.getMessage(), t);
    			
    			// Devolvemos una respuesta en error
    			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        	} else {
        		// Se ha llamado al servlet de forma errónea, informamos del fallo con el código de error 400
        		resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	}
        	
        }
    }

    /**
     * Consulta a la unidad de sellado para realizar la operación de sellado.
     * 
     * @param tstReq TSR para enviar a la unidad de sellado.
     * @return respuesta de sellado obtenida.
     * @throws Exception si no hay ninguna URL de sellado activa o si el sellado falla.
     */
    private TimeStampResponse queryTimestamp(final TimeStampRequest tstReq) throws Exception {
        final es.bralera.signatura.sellado.TimeStampResponse rsp = UnidadSellado.enviarPeticionSello(tstReq);
        // Both values null means no sealing URL was active to send the request to.
        if (rsp.getTspRsp() == null && rsp.getCux() == null) {
	
			throw new GeneracionSelloException(" No existe ninguna URL de sellado activa ", false);
		}
        
        // Si se ha generado una excepción hay que lanzarla porque no hay respuesta
        if (rsp.getCux() != null) {
			// The stored exception is rethrown as is and ends as a 500 in generateTimestamp.
			throw rsp.getCux();
        }
        
        return rsp.getTspRsp();
    }

    /**
     * Recupera el TimeStampRequest desde el request del servlet.
     * 
     * @param req Request que contiene la petición TimeStampRequest
     * @return un objeto TimeStampRequest
     * @throws Exception si la petición está vacía o no se puede interpretar.
     */
    private TimeStampRequest recoverTimestampRequest(final HttpServletRequest req) throws Exception {
        try {
            // Added on every request; if the provider is already installed, addProvider leaves it
            // as it is.
            Security.addProvider(new BouncyCastleProvider());
            
            final InputStream reqIS = req.getInputStream();
			final ByteArrayOutputStream reqBAOS = new ByteArrayOutputStream();

			BitIO.appendStream(reqBAOS, reqIS);
			// An empty body is not logged here or by the caller; it only produces a 400.
			if (reqBAOS.size() == 0) {
				throw new Exception(NO_REQUEST);
			}
			return new TimeStampRequest(reqBAOS.toByteArray());
        } catch (final Exception e) {
        	if (!NO_REQUEST.equals(e.getMessage())) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} 
        	throw e;
        }
    }
}
