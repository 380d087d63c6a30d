/*
 * Loads a PKCS12 key, the certificate of its first alias, and optional ';'-separated certificate
 * and CRL files into one time-stamp token generator, then answers each request with a signed
 * time-stamp response. init builds the generator once. service rebuilds it when it is still null,
 * so a configuration or file problem is retried on every request until a load succeeds. The path
 * and password fields are static and rewritten by each load, while the generator belongs to the
 * instance.
 */
package es.bralera.signatura.servlet;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.utils.BitLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimestampServlet
extends HttpServlet
{
	/**
	 * Static, so every instance of this servlet shares these values and the most recent load
	 * overwrites them.
	 */
	private static String keyStorePath = null;
	private static String certsPath = null;
	private static String crlsPath = null;
	private static String password = null;
	/**
	 * Stays null until a load completes; service uses that null to decide whether to retry the
	 * load.
	 */
	private TimeStampTokenGenerator tsTokenGen = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		Security.addProvider(new BouncyCastleProvider());
		try
		{
			loadTimeStampTokenGenerator();
		}catch (ServletException sex)
		{
			// The failure is only logged, so the servlet still starts and the next request retries
			// the load.
			BitLog.error(" Error al inicar el OCSPResponder: " + sex.getMessage());
		}
	}
	
	/**
	 * Crea el generador de sellos a partir del almacén PKCS12 y de los certificados y CRLs configurados.
	 */
	private void loadTimeStampTokenGenerator() throws ServletException
	{
		try
		{
			BitLog.debug("Timestampservlet: inicio de la creacion de un Timestamptoken");
			keyStorePath = ConfigDAO.getValue(ConfigDAO.PATH_KEY_STORE_TIMESTAMP);
			certsPath = ConfigDAO.getValue(ConfigDAO.PATH_CERTSPATH_TIMESTAMP);
			password = ConfigDAO.getValue(ConfigDAO.PASSWORD_KEY_STORE_TIMESTAMP);
			crlsPath = ConfigDAO.getValue(ConfigDAO.PATH_CRLS_TIMESTAMP);
			
			if (keyStorePath != null)
				BitLog.debug("KEYSTOREPATH:" + keyStorePath );
			if (crlsPath != null)
				BitLog.debug("CRLPATH:" + crlsPath);
			if (certsPath != null)
				BitLog.debug("CERTPATH:" + certsPath);
			
			Security.addProvider(new BouncyCastleProvider());
			
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X509", "BC");
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			// A null path or password throws here; the exception is caught below and turned into a
			// ServletException.
			keyStore.load(new FileInputStream(keyStorePath), password.toCharArray());

			// Only the first alias in enumeration order is used, for both the key and the
			// certificate.
			String alias = keyStore.aliases().nextElement();
			
			X509Certificate publicCertificate = (X509Certificate) keyStore.getCertificate(alias);
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
			
			// Holds certificates and CRLs together, because the Collection CertStore built below
			// takes both kinds of object from one collection.
			Set certSet = new HashSet();
			
			BitLog.debug("Timestampservlet: Carga el certificado publico:" + publicCertificate.getSubjectDN());
			certSet.add(publicCertificate);
			
			if (!"".equals(certsPath) && certsPath != null) {
				// StringTokenizer skips empty tokens, so "a.cer;;b.cer" loads two files.
				StringTokenizer stk = new StringTokenizer(certsPath, ";");
				while (stk.hasMoreTokens()) {

					String certi = stk.nextToken();
					BitLog.debug("Timestampservlet: Carga el certificado:" + certi);

					certSet.add(certificateFactory
							.generateCertificate(new FileInputStream(certi)));
				}
			}
			
			if (!"".equals(crlsPath) && crlsPath != null) {
				StringTokenizer stk = new StringTokenizer(crlsPath, ";");
				while (stk.hasMoreTokens()) {

					String crlPath = stk.nextToken();
					
					BitLog.debug("Timestampservlet: Carga la crl:" + crlPath);
					
					certSet.add(certificateFactory.generateCRL(new FileInputStream(crlPath)));
				}
			}
			
			CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(certSet);
	
			CertStore certStore = CertStore.getInstance("Collection",
					storeParams, "BC");
	
			// Tokens are issued with SHA1 and the policy identifier "1.2".
			tsTokenGen = new TimeStampTokenGenerator(
					privateKey, publicCertificate, TSPAlgorithms.SHA1, "1.2");
			tsTokenGen.setCertificatesAndCRLs(certStore);
			BitLog.debug("Timestampservlet: Timestamptoken generado");
		} catch (Exception e) {
			// Every failure, checked or unchecked, becomes a ServletException that carries only
			// the message text.
			throw new ServletException(e.getMessage());
		}
	}
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try {
			// If this retry fails, its ServletException is caught at the end of this method, so no
			// reply bytes are written.
			if (tsTokenGen == null)
				loadTimeStampTokenGenerator();
			// El número de serie del sello es el instante actual en milisegundos
			long time = System.currentTimeMillis();
			// The serial is the current time in milliseconds, so 1234567890123 ms gives serial
			// 1234567890123, and two requests in the same millisecond get the same serial.
			String serialNumber = String.valueOf(time);
			BitLog.debug("Timestampservlet: Solicitud de generacion de sello");
			TimeStampRequest tstRequest = new TimeStampRequest(
					request.getInputStream());
			// Un generador de respuestas por petición: cada respuesta lleva solo su estado
			TimeStampResponse tsResponse = new TimeStampResponseGenerator(tsTokenGen, TSPAlgorithms.ALLOWED).generate(
					tstRequest, new BigInteger(serialNumber), new Date(), "BC");
	
			byte[] encoded = tsResponse.getEncoded();
	
			response.setContentType("application/timestamp-reply");
			response.setContentLength(encoded.length);
	
			response.getOutputStream().write(encoded);
			response.getOutputStream().flush();
			BitLog.debug("Timestampservlet: Solicitud de generacion de sello finalizada con exito con numero de serie:" + serialNumber);
		} catch (Exception e) {
			// Failures are only printed; no status or body is set here, so the client receives no
			// time-stamp reply.
			e.printStackTrace();
		}
	}
}
