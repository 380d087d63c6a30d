/*
 * Validates a certificate chain against a remote validation server, using HTTPS trust taken from a
 * local JKS keystore. All state is static: init must run first, because it sets the environment,
 * picks the server URL for that environment from validator.properties and builds the keystore path
 * from ssl_config.properties. validate builds the request XML, and sendXML URL-encodes it as a
 * form value. sendPOST posts it and, for an HTTPS URL, installs a socket factory from
 * getSSLSocketFactory. The reply is then parsed into a boolean verdict.
 */
package es.bralera.signatura.cliente;

import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ValidadorCertificados2
{
  /**
   * Static fields are shared by every caller in the class loader, so a second init call replaces
   * the settings for all of them.
   */
  private static String entorno;
  private static String url;
  private static String keyStore;
  private static String keystorePassword;

  /**
   * Configuration errors all become BIT-CNF001; I/O errors become BIT-FIC001 or BIT-IOX001.
   */
  public static void init(File keyStoreDir, String p_entorno)
    throws BitException
  {
    try
    {
      entorno = p_entorno;
      // A relative name, so the resource is looked up in the same package as this class.
      InputStream inputStream = ValidadorCertificados2.class.getResourceAsStream("validator.properties");

      if (inputStream == null) {
        throw new BitException("BIT-CNF001", null, "Resource validator.properties not found");
      }

      Properties validatorProps = new Properties();
      validatorProps.load(inputStream);
      inputStream.close();

      // The URL key depends on the environment, for example p_entorno "PRE" reads
      // URL_SERVIDOR_PRE.
      url = validatorProps.getProperty(new StringBuffer().append("URL_SERVIDOR_").append(entorno).toString());

      if (url == null) {
        throw new BitException("BIT-CNF001", null, "El fichero validator.properties no es correcto");
      }
      inputStream = ValidadorCertificados2.class.getResourceAsStream("ssl_config.properties");

      if (inputStream == null) {
        throw new BitException("BIT-CNF001", null, "Resource ssl_config.properties not found");
      }

      Properties sslProps = new Properties();
      sslProps.load(inputStream);
      inputStream.close();

      keystorePassword = sslProps.getProperty("KEYSTORE_PASSWORD");
      // The KEYSTORE property is a file name resolved against keyStoreDir; only the path is
      // stored, and the keystore file is read later on each HTTPS request.
      keyStore = new File(keyStoreDir, sslProps.getProperty("KEYSTORE")).getPath();
    }
    catch (FileNotFoundException fox)
    {
      throw new BitException("BIT-FIC001", fox, fox.getMessage());
    }
    catch (IOException ioex) {
      throw new BitException("BIT-IOX001", ioex, ioex.getMessage());
    }
  }

  /**
   * Unlike the non-static validator, this version logs and then rethrows IOException instead of
   * returning null.
   */
  private static byte[] sendPOST(String urlServlet, Map params)
    throws IOException
  {
    InputStream responseStr = null;
    try {
      URL serviceURL = new URL(urlServlet);
      HttpURLConnection connection = (HttpURLConnection)serviceURL.openConnection();

      if (connection instanceof HttpsURLConnection)
      {
        HttpsURLConnection s_connection = (HttpsURLConnection)connection;
        // A fresh socket factory is built for every HTTPS request, so the keystore is reloaded
        // each time.
        s_connection.setSSLSocketFactory(getSSLSocketFactory());
      }
      connection.setConnectTimeout(180000);

      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setDoInput(true);

      OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

      Iterator it = params.keySet().iterator();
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
      responseStr = connection.getInputStream();
      byte[] resp = new byte[4096];

      ByteArrayOutputStream read = new ByteArrayOutputStream();
      int readed = 0;
      while ((readed = responseStr.read(resp)) != -1) {
        read.write(resp, 0, readed);
      }
      BitLog.debug(new StringBuffer().append("received message: ").append(new String(read.toByteArray(), "UTF-8")).toString());
      responseStr.close();
      return read.toByteArray();
    }
    catch (IOException ex) {
      BitLog.error(ex.getMessage(), ex);
      throw ex;
    }
  }

  /**
   * Returns true only when the server reports the request as processed (validado true) and the
   * certificate as valid (valido true).
   */
  public static boolean validate(X509Certificate[] certChain, String proposito)
    throws BitException
  {
    try
    {
      String xmlEnvio = new StringBuffer().append("<request><uso><entorno>").append(entorno).append("</entorno><proposito>").append(proposito).append("</proposito></uso>").toString();
      // certChain[0] is treated as the certificate to validate; the remaining entries form the
      // chain.
      xmlEnvio = new StringBuffer().append(xmlEnvio).append("<certificate>").append(new String(Base64.encodeBytes(certChain[0].getEncoded()))).append("</certificate>").toString();
      boolean addedCert = false;
      if (certChain.length > 1)
      {
        for (int i = 1; i < certChain.length; ++i)
        {
          X509Certificate cert = certChain[i];
          Principal issuer = cert.getIssuerDN();
          Principal subject = cert.getSubjectDN();
          // Entries whose issuer equals their subject (self-issued roots) are left out; for [leaf,
          // intermediate, root] the chain holds only the intermediate.
          if (issuer.equals(subject))
            continue;
          if (!addedCert)
          {
            xmlEnvio = new StringBuffer().append(xmlEnvio).append("<chain>").toString();
            addedCert = true;
          }
          xmlEnvio = new StringBuffer().append(xmlEnvio).append("<certificate>").append(new String(Base64.encodeBytes(cert.getEncoded()))).append("</certificate>").toString();
        }

        // The <chain> element is closed only if it was opened, so a chain made up only of
        // self-issued certificates sends no <chain>.
        if (addedCert) xmlEnvio = new StringBuffer().append(xmlEnvio).append("</chain>").toString();

      }

      xmlEnvio = new StringBuffer().append(xmlEnvio).append("</request>").toString();
      String xmlResultado = new String(sendXML(xmlEnvio), "UTF-8");
      System.out.println(xmlResultado);
      // The response is decoded from UTF-8 and re-encoded as UTF-8 before parsing.
      ResultadoValidacionCertificado resultado = XML.parseResponse(xmlResultado.getBytes("UTF-8"));
      // A missing or false validado short-circuits to false without reading valido.
      if ((resultado.getValidado() == null) || (!resultado.getValidado().booleanValue())) return false;
      return resultado.getValido().booleanValue();
    }
    catch (UnsupportedEncodingException ex) {
      throw new BitException("BIT-CER001", ex, ex.getMessage());
    }
    catch (CertificateException cex) {
      throw new BitException("BIT-CER001", cex, cex.getMessage());
    }
  }

  private static byte[] sendXML(String xmlDoc)
    throws BitException
  {
    Map params = new HashMap();
    params.put("action", "validate");
    try {
      xmlDoc = URLEncoder.encode(xmlDoc, "UTF-8");
      // URLEncoder output contains only ASCII characters.
      params.put("peticion", new String(xmlDoc.getBytes(), "UTF-8"));
      // IOException from sendPOST is wrapped here as BIT-UNK001.
      return sendPOST(url, params);
    } catch (UnsupportedEncodingException e) {
      throw new BitException("BIT-UNK001", e, e.getMessage());
    } catch (IOException e) {
      throw new BitException("BIT-UNK001", e, e.getMessage());
    }
  }

  /**
   * The keystore is used only as a trust store: its certificates decide which server certificates
   * are accepted.
   */
  public static SSLSocketFactory getSSLSocketFactory()
    throws BitException
  {
    try
    {
      // Requires init to have set keyStore and keystorePassword.
      KeyStore ks = KeyStore.getInstance("JKS");
      FileInputStream f = new FileInputStream(keyStore);
      try {
        ks.load(f, keystorePassword.toCharArray());
      } catch (ProviderException e) {
        BitLog.error(e);
        // A provider failure while loading is turned into a KeyStoreException, which the outer
        // catch wraps as BIT-UNK001 like every other error here.
        throw new KeyStoreException("Unable to get KeyStore", e);
      } finally {
        f.close();
      }

      TrustManagerFactory trustmanagerfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustmanagerfactory.init(ks);
      SSLContext context = SSLContext.getInstance("TLS");
      // An empty KeyManager array means no client certificate is offered during the handshake.
      context.init(new KeyManager[0], trustmanagerfactory.getTrustManagers(), new SecureRandom());

      return context.getSocketFactory();
    } catch (Exception e) {
      BitLog.error(e);
      throw new BitException("BIT-UNK001", e, e.getMessage());
    }
  }
}
