/*
 * Integration tests that speak the raw protocols to the PKI endpoints of the test server through
 * HttpURLConnection. They build OCSP and time-stamp requests with Bouncy Castle and fetch the CRL
 * with a GET, checking signatures, nonces and the error statuses for bad input. enviar is the
 * single HTTP path for every request. The last test also validates the TSA certificate through the
 * Validacion EJB.
 */
package es.bralera.signatura.validacion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.TestPki;
import es.bralera.signatura.TestServer;
import es.bralera.signatura.cliente.XML;
import es.bralera.signatura.ejb.ValidacionHome;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PKI services of the started server: OCSPResponder (/ocsp), CRLServlet (/crl), the TSA
 * TimestampServlet (/timestamp) and TimestampProxyServlet (/timestampProxy), which relays to the
 * configured time stamping URLs.
 */
public class ValidacionServiciosIT {

	private static TestPki pki;
	private static TestServer server;

	@BeforeClass
	public static void preparar() throws Exception {
		pki = TestPki.get();
		server = TestServer.get();
	}

	/** POST (or GET without a body) of a path of the server: status and body. */
	private static Object[] enviar(String ruta, String contentType, byte[] cuerpo) throws Exception {
		// Returns {Integer status, byte[] body, String content type}. A null body sends no output,
		// so the request stays a GET.
		HttpURLConnection con = (HttpURLConnection) new URL(server.url(ruta)).openConnection();
		if (cuerpo != null) {
			// Enabling output makes HttpURLConnection send the body as a POST.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(cuerpo);
			}
		}
		int estado = con.getResponseCode();
		ByteArrayOutputStream leido = new ByteArrayOutputStream();
		// getInputStream throws for error statuses, so the body is read only on 200; any other
		// status returns an empty byte array.
		if (estado == 200) {
			try (InputStream in = con.getInputStream()) {
				in.transferTo(leido);
			}
		}
		return new Object[] {estado, leido.toByteArray(), con.getContentType()};
	}

	@Test
	public void ocspResponderContestaBuenoYRevocadoFirmado() throws Exception {
		OCSPReqGenerator gen = new OCSPReqGenerator();
		// Two single requests in one OCSP request, both issued by the root. The responses are
		// checked by index in this same order: index 0 for the valid certificate, index 1 for the
		// revoked one.
		gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, pki.raiz, TestPki.certificado(pki.valido).getSerialNumber()));
		gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, pki.raiz, TestPki.certificado(pki.revocado).getSerialNumber()));
		Vector oids = new Vector();
		Vector valores = new Vector();
		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// A non-critical nonce extension whose value is taken from nanoTime; the response must
		// echo it byte for byte.
		valores.add(new X509Extension(false, new DEROctetString(BigInteger.valueOf(System.nanoTime()).toByteArray())));
		gen.setRequestExtensions(new X509Extensions(oids, valores));
		OCSPReq peticion = gen.generate();

		Object[] respuesta = enviar("/ocsp", "application/ocsp-request", peticion.getEncoded());
		assertEquals(200, respuesta[0]);
		OCSPResp ocspResp = new OCSPResp((byte[]) respuesta[1]);
		assertEquals(OCSPRespGenerator.SUCCESSFUL, ocspResp.getStatus());
		BasicOCSPResp basica = (BasicOCSPResp) ocspResp.getResponseObject();
		// Firmada con la clave de ocsp.p12, cuyo certificado (emitido por la raiz) va en la respuesta
		X509Certificate firmante = basica.getCerts("BC")[0];
		// verify throws if the responder certificate was not signed by the root, which fails the
		// test.
		firmante.verify(pki.raiz.getPublicKey());
		assertTrue(basica.verify(firmante.getPublicKey(), "BC"));
		assertArrayEquals(peticion.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId()),
				basica.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId()));
		// In Bouncy Castle's OCSP classes, a null certificate status means good.
		assertNull(basica.getResponses()[0].getCertStatus());
		assertTrue(basica.getResponses()[1].getCertStatus() instanceof RevokedStatus);

		// The same encoded request sent with a wrong content type must be refused with 400.
		assertEquals(400, enviar("/ocsp", "text/plain", peticion.getEncoded())[0]);
	}

	@Test
	public void crlServletPublicaLaCrlDeLaRaiz() throws Exception {
		// Sent with no body, so this is a GET carrying the id, environment and purpose as query
		// parameters.
		Object[] respuesta = enviar("/crl?id=" + pki.idRaiz + "&entorno=desarrollo&proposito=firma", null, null);
		assertEquals(200, respuesta[0]);
		assertTrue((String) respuesta[2], ((String) respuesta[2]).startsWith("application/pkix-crl"));
		assertArrayEquals(pki.crl.getEncoded(), (byte[]) respuesta[1]);
		// Without an id the answer is 404; with the non-numeric id "x" it is 500.
		assertEquals(404, enviar("/crl", null, null)[0]);
		assertEquals(500, enviar("/crl?id=x", null, null)[0]);
	}

	@Test
	public void tsaYProxyDevuelvenElSelloDeLaPeticion() throws Exception {
		// A SHA-1 digest, matching the TSPAlgorithms.SHA1 named in the request.
		byte[] resumen = MessageDigest.getInstance("SHA-1").digest("documento".getBytes(StandardCharsets.UTF_8));
		X509Certificate certificadoTsa = TestPki.certificado(pki.tsa);
		for (String ruta : new String[] {"/timestamp", "/timestampProxy"}) {
			TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
			// Asks the TSA to include its certificate in the token.
			gen.setCertReq(true);
			TimeStampRequest peticion = gen.generate(TSPAlgorithms.SHA1, resumen, BigInteger.valueOf(System.nanoTime()));
			Object[] respuesta = enviar(ruta, "application/timestamp-query", peticion.getEncoded());
			assertEquals(ruta, 200, respuesta[0]);
			assertEquals(ruta, "application/timestamp-reply", respuesta[2]);
			TimeStampResponse sello = new TimeStampResponse((byte[]) respuesta[1]);
			// Respuesta concedida, del mismo resumen y nonce, firmada con la clave de tsa.p12
			sello.validate(peticion);
			// Checks the token's signature against the TSA certificate using the BC provider.
			sello.getTimeStampToken().validate(certificadoTsa, "BC");
			// Cada respuesta lleva solo su estado, no los de las anteriores
			assertEquals(ruta, "Operation Okay", sello.getStatusString());
		}
		// An empty body sent to the proxy must be refused with 400.
		assertEquals(400, enviar("/timestampProxy", "application/timestamp-query", new byte[0])[0]);

		// El certificado del TSA se valida en el entorno de custodia para firma, como hace UnidadSellado
		String xml = ValidacionIT.peticion(certificadoTsa, TestPki.USO_CRL, null);
		ResultadoValidacionCertificado resultado = XML.parseResponse(server.home("Validacion", ValidacionHome.class).create()
				.validate(xml).getBytes(StandardCharsets.UTF_8));
		assertTrue(resultado.getValido().booleanValue());
	}
}
