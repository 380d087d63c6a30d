/*
 * Checks X.509 certificates against a remote validation server over HTTP POST. A constructor loads
 * the environment and server URL from properties and records any setup error in a stored
 * BitException rather than throwing it. Every validation method rethrows that stored error first,
 * then parses the certificate (and any chain) with one shared CertificateFactory. It builds a
 * request XML tagged with the environment and a purpose (AUTENTIC or FIRMA) and sends it through
 * sendXML and sendPOST, returning the raw response bytes. getListaCertificadoRaizXML reuses
 * sendPOST with a different action and returns the body as a String.
 */
package es.bralera.signatura.cliente;

import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ValidadorCertificados
{
  private String entorno;
  private String url;
  private CertificateFactory factory;
  /**
   * Deferred setup error: set by a constructor or by init, and thrown at the start of each
   * validation method.
   */
  private BitException bex;

  /**
   * Each exception type maps to its own error code, for example a missing file to BIT-FIC001 and
   * other I/O errors to BIT-IOX001; the object is still constructed in every case.
   */
  public ValidadorCertificados(String pathFicheroPropiedades)
  {
    try {
      Properties p = new Properties();
      p.load(new FileInputStream(pathFicheroPropiedades));
      init(p);
    } catch (CertificateException cex) {
      this.bex = new BitException("BIT-CER001", cex, cex.getMessage());
    } catch (FileNotFoundException fox) {
      this.bex = new BitException("BIT-FIC001", fox, fox.getMessage());
    } catch (IOException ioex) {
      this.bex = new BitException("BIT-IOX001", ioex, ioex.getMessage());
    }
  }

  /**
   * Only a CertificateException from init can occur here, since the properties are already loaded.
   */
  public ValidadorCertificados(Properties propiedades)
  {
    try {
      init(propiedades);
    } catch (CertificateException cex) {
      this.bex = new BitException("BIT-CER001", cex, cex.getMessage());
    }
  }

  /**
   * A missing ENTORNO or URL_SERVIDOR records BIT-CNF001 but does not stop init, so the factory is
   * still created and the error surfaces on the first validation call.
   */
  private void init(Properties p) throws CertificateException {
    this.entorno = p.getProperty("ENTORNO");
    this.url = p.getProperty("URL_SERVIDOR");
    if ((this.entorno == null) || (this.url == null)) {
      this.bex = new BitException("BIT-CNF001", null, "El fichero config.properties no es correcto");
    }
    this.factory = CertificateFactory.getInstance("X509");
  }

  /**
   * The request holds the environment, the purpose AUTENTIC and the Base64 DER form of the
   * certificate, for example
   * <request><uso><entorno>E</entorno><proposito>AUTENTIC</proposito></uso><certificate>MIIB...</certificate></request>.
   */
  public byte[] validarCertificadoAutenticacion(InputStream is)
    throws BitException
  {
    if (this.bex != null) throw this.bex; try
    {
      // The stream must hold a single certificate in a form CertificateFactory accepts; bad data
      // raises CertificateException, which is rethrown as BIT-CER001.
      X509Certificate cer = (X509Certificate)this.factory.generateCertificate(is);
      String xmlEnvio = new StringBuffer().append("<request><uso><entorno>").append(this.entorno).append("</entorno><proposito>AUTENTIC</proposito></uso>").toString();
      xmlEnvio = new StringBuffer().append(xmlEnvio).append("<certificate>").append(new String(Base64.encodeBytes(cer.getEncoded()))).append("</certificate></request>").toString();
      return sendXML(xmlEnvio);
    }
    catch (CertificateException cex) {
      throw new BitException("BIT-CER001", cex, cex.getMessage());
    } } 
  /**
   * Same as the single-certificate form, but adds a <chain> element holding each certificate from
   * isChain in array order.
   */
  public byte[] validarCertificadoAutenticacion(InputStream is, InputStream[] isChain) throws BitException {
    if (this.bex != null) throw this.bex;
    try {
      X509Certificate cer = (X509Certificate)this.factory.generateCertificate(is);
      String xmlEnvio = new StringBuffer().append("<request><uso><entorno>").append(this.entorno).append("</entorno><proposito>AUTENTIC</proposito></uso>").toString();
      xmlEnvio = new StringBuffer().append(xmlEnvio).append("<certificate>").append(new String(Base64.encodeBytes(cer.getEncoded()))).append("</certificate>").toString();
      // An empty array adds no <chain> element at all, so the request matches the one from the
      // single-certificate overload.
      if (isChain.length > 0) {
        xmlEnvio = new StringBuffer().append(xmlEnvio).append("<chain>").toString();
        for (int i = 0; i < isChain.length; ++i) {
          // Reuses cer for each chain entry; the leaf has already been written, so overwriting it
          // is harmless.
          cer = (X509Certificate)this.factory.generateCertificate(isChain[i]);
          xmlEnvio = new StringBuffer().append(xmlEnvio).append("<certificate>").append(new String(Base64.encodeBytes(cer.getEncoded()))).append("</certificate>").toString();
        }
        xmlEnvio = new StringBuffer().append(xmlEnvio).append("</chain>").toString();
      }
      xmlEnvio = new StringBuffer().append(xmlEnvio).append("</request>").toString();
      return sendXML(xmlEnvio);
    }
    catch (CertificateException cex) {
      throw new BitException("BIT-CER001", cex, cex.getMessage());
    }
  }

  public byte[] validarCertificadoFirma(InputStream is) throws BitException {
    if (this.bex != null) throw this.bex;
    try {
      X509Certificate cer = (X509Certificate)this.factory.generateCertificate(is);
      String xmlEnvio = new StringBuffer().append("<request><uso><entorno>").append(this.entorno).append("</entorno><proposito>FIRMA</proposito></uso>").toString();
      xmlEnvio = new StringBuffer().append(xmlEnvio).append("<certificate>").append(new String(Base64.encodeBytes(cer.getEncoded()))).append("</certificate></request>").toString();
      return sendXML(xmlEnvio);
    }
    catch (CertificateException cex) {
      throw new BitException("BIT-CER001", cex, cex.getMessage());
    }
  }
  /**
   * Chain variant of the FIRMA request, built the same way as the authentication chain variant.
   */
  public byte[] validarCertificadoFirma(InputStream is, InputStream[] isChain) throws BitException {
    if (this.bex != null) throw this.bex;
    try {
      X509Certificate cer = (X509Certificate)this.factory.generateCertificate(is);
      String xmlEnvio = new StringBuffer().append("<request><uso><entorno>").append(this.entorno).append("</entorno><proposito>FIRMA</proposito></uso>").toString();
      xmlEnvio = new StringBuffer().append(xmlEnvio).append("<certificate>").append(new String(Base64.encodeBytes(cer.getEncoded()))).append("</certificate>").toString();
      if (isChain.length > 0) {
        xmlEnvio = new StringBuffer().append(xmlEnvio).append("<chain>").toString();
        for (int i = 0; i < isChain.length; ++i) {
          cer = (X509Certificate)this.factory.generateCertificate(isChain[i]);
          xmlEnvio = new StringBuffer().append(xmlEnvio).append("<certificate>").append(new String(Base64.encodeBytes(cer.getEncoded()))).append("</certificate>").toString();
        }
        xmlEnvio = new StringBuffer().append(xmlEnvio).append("</chain>").toString();
      }
      xmlEnvio = new StringBuffer().append(xmlEnvio).append("</request>").toString();
      return sendXML(xmlEnvio);
    }
    catch (CertificateException cex) {
      throw new BitException("BIT-CER001", cex, cex.getMessage());
    } }

  /**
   * Sends two form parameters, action=validate and peticion; a null result from sendPOST means the
   * request failed and becomes BIT-IOX001.
   */
  private byte[] sendXML(String xmlDoc) throws BitException {
    Map params = new HashMap();
    params.put("action", "validate");
    try {
      // The XML is URL-encoded as a form value (a Base64 '+' would otherwise arrive as a space).
      params.put("peticion", URLEncoder.encode(xmlDoc, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new BitException("BIT-UNK001", e, e.getMessage());
    }
    byte[] respuesta = sendPOST(this.url, params);
    if (respuesta == null) {
      throw new BitException("BIT-IOX001", null, "No se ha podido obtener respuesta del servidor de validacion");
    }
    return respuesta;
  }

  /**
   * Returns the full response body, or null after logging any IOException, so callers must check
   * for null.
   */
  private byte[] sendPOST(String urlServlet, Map params) {
    InputStream responseStr = null;
    try {
      URL serviceURL = new URL(urlServlet);
      HttpURLConnection connection = (HttpURLConnection)serviceURL.openConnection();
      // 180000 ms is a three-minute connect timeout; no read timeout is set, so a stalled response
      // can block the read loop.
      connection.setConnectTimeout(180000);

      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setDoInput(true);

      // Uses the platform default charset, which is harmless here because the values are already
      // URL-encoded ASCII.
      OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

      Iterator it = params.keySet().iterator();
      // The first pair is written without a separator and the rest are prefixed with "&", e.g.
      // action=validate&peticion=%3Crequest%3E... HashMap order decides parameter order.
      if (it.hasNext()) {
        String key = (String)it.next();
        writer.write(key);
        writer.write("=");
        writer.write((String)params.get(key));
      }
      while (it.hasNext()) {
        String key = (String)it.next();
        writer.write("&");
        writer.write(key);
        writer.write("=");
        writer.write((String)params.get(key));
      }

      writer.flush();
      writer.close();

      // HttpURLConnection throws IOException here for an HTTP error status, which takes the
      // null-returning path.
      responseStr = connection.getInputStream();
      // The body is read in chunks of up to 4096 bytes and collected in memory until end of
      // stream.
      byte[] resp = new byte[4096];

      ByteArrayOutputStream read = new ByteArrayOutputStream();
      int readed = 0;
      while ((readed = responseStr.read(resp)) != -1) {
        read.write(resp, 0, readed);
      }
      // The whole response is decoded as UTF-8 only for the debug log; the bytes returned are
      // untouched.
      BitLog.debug(new StringBuffer().append("received message: ").append(new String(read.toByteArray(), "UTF-8")).toString());
      responseStr.close();
      return read.toByteArray();
    } catch (IOException ex) {
      BitLog.error(ex.getMessage(), ex);
    }return null;
  }

  /**
   * Sends only action=getListaCertificadoRaizXML and decodes the reply with the platform default
   * charset; returns null when sendPOST failed.
   */
  public String getListaCertificadoRaizXML()
  {
    Map params = new HashMap();
    params.put("action", "getListaCertificadoRaizXML");

    byte[] result = sendPOST(this.url, params);
    if (result == null) return null;
    return new String(result);
  }
}
