/*
 * Integration tests that call the three entry points of the running Validacion EJB with request
 * XML built from the test PKI's certificates, parse each reply with XML.parseResponse and check
 * validity, the URL that answered, the petition id and the cause code. One EJB reference and one
 * PKI, set up once before any test, are shared by all tests. Requests are built by peticion and
 * sent by validar or revalidar, and failures are read through causa.
 */
package es.bralera.signatura.validacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.TestPki;
import es.bralera.signatura.TestServer;
import es.bralera.signatura.cliente.XML;
import es.bralera.signatura.ejb.Validacion;
import es.bralera.signatura.ejb.ValidacionHome;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Validacion EJB of the started server (validate, validate_v2, validate_v3): a certificate is
 * checked against its root and the methods of its use (CRL over http, OCSP through the server's
 * OCSPResponder, LDAP), in priority order, through the petition cache; the answer is the XML that
 * cliente.XML reads.
 */
public class ValidacionIT {

	/**
	 * Static and shared by every test; preparar must fill both before any test runs, or the first
	 * call fails with a NullPointerException.
	 */
	private static TestPki pki;
	private static Validacion validacion;

	@BeforeClass
	public static void preparar() throws Exception {
		pki = TestPki.get();
		validacion = TestServer.get().home("Validacion", ValidacionHome.class).create();
	}

	/** The request XML of a certificate for a use, with the id of an earlier petition or without. */
	static String peticion(X509Certificate certificado, String[] uso, String idPeticion) throws Exception {
		// Certificate bytes are Base64-encoded on one line with DONT_BREAK_LINES, and the peticion
		// element is added only when idPeticion is non-null, so a null id asks for a fresh
		// validation.
		return "<request><uso><entorno>" + uso[0] + "</entorno><proposito>" + uso[1] + "</proposito></uso><certificate>"
				+ Base64.encodeBytes(certificado.getEncoded(), Base64.DONT_BREAK_LINES) + "</certificate>"
				+ (idPeticion == null ? "" : "<peticion>" + idPeticion + "</peticion>") + "</request>";
	}

	/** Code of the cause of an answer: of the invalid certificate, or the first one of a failed validation. */
	static String causa(ResultadoValidacionCertificado resultado) {
		// A validated but invalid answer carries a single cause, while an unvalidated one carries
		// a list of which only the first entry is read. An empty list or a cause that is not a
		// BitException makes this throw instead of returning a code.
		Throwable causa = resultado.getValidado().booleanValue() ? resultado.getCausaNoValido()
				: (Throwable) resultado.getListaCausasNoValidado().get(0);
		return ((BitException) causa).getCode();
	}

	private static ResultadoValidacionCertificado validar(int version, KeyStore.PrivateKeyEntry entrada, String[] uso) throws Exception {
		String xml = peticion(TestPki.certificado(entrada), uso, null);
		// Version 1 and version 2 return a String that is turned into UTF-8 bytes; any other
		// version sends and receives bytes through validate_v3.
		byte[] respuesta = version == 1 ? validacion.validate(xml).getBytes(StandardCharsets.UTF_8)
				: version == 2 ? validacion.validate_v2(xml).getBytes(StandardCharsets.UTF_8)
				: validacion.validate_v3(xml.getBytes(StandardCharsets.UTF_8));
		return XML.parseResponse(respuesta);
	}

	@Test
	public void cadaMetodoValidaElBuenoYRechazaElRevocadoYElCaducadoConSuCache() throws Exception {
		// The three arrays are paired by index, and version is i + 1, so CRL goes through
		// validate, OCSP through validate_v2 and LDAP through validate_v3.
		String[][] usos = {TestPki.USO_CRL, TestPki.USO_OCSP, TestPki.USO_LDAP};
		String[] urls = {pki.urlCrl, TestServer.get().url("/ocsp"), pki.urlLdap};
		for (int i = 0; i < usos.length; i++) {
			int version = i + 1;
			ResultadoValidacionCertificado bueno = validar(version, pki.valido, usos[i]);
			assertTrue(urls[i], bueno.getValidado().booleanValue());
			assertTrue(urls[i], bueno.getValido().booleanValue());
			assertEquals(urls[i], bueno.getUrl());
			assertFalse(bueno.getIdPeticion().isEmpty());
			// La segunda validacion sale de la peticion guardada
			assertEquals(urls[i], bueno.getIdPeticion(), validar(version, pki.valido, usos[i]).getIdPeticion());

			ResultadoValidacionCertificado revocado = validar(version, pki.revocado, usos[i]);
			assertFalse(urls[i], revocado.getValido().booleanValue());
			assertEquals(urls[i], ResultadoValidacionCertificado.CERTIFICADO_REVOCADO.getCode(), causa(revocado));
			ResultadoValidacionCertificado caducado = validar(version, pki.caducado, usos[i]);
			assertFalse(urls[i], caducado.getValido().booleanValue());
			assertEquals(urls[i], ResultadoValidacionCertificado.CERTIFICADO_CADUCADO.getCode(), causa(caducado));
		}
	}

	@Test
	public void unMetodoQueNoObtieneSuCrlDejaPasoAlSiguiente() throws Exception {
		// The backup use is validated through validate; the expected URL is the LDAP one, so the
		// answer has to come from a later method.
		ResultadoValidacionCertificado resultado = validar(1, pki.valido, TestPki.USO_RESPALDO);
		assertTrue(resultado.getValido().booleanValue());
		assertEquals(pki.urlLdap, resultado.getUrl());
	}

	@Test
	public void v3ConPeticionRevalidaContraLaCrlGuardada() throws Exception {
		// The first v3 call stores a petition; its id is then resent with the same certificate and
		// with a different one.
		String id = validar(3, pki.revocado, TestPki.USO_CRL).getIdPeticion();
		ResultadoValidacionCertificado revocado = revalidar(pki.revocado, id);
		assertEquals(id, revocado.getIdPeticion());
		assertTrue(revocado.getValidado().booleanValue());
		assertFalse(revocado.getValido().booleanValue());
		assertEquals(ResultadoValidacionCertificado.CERTIFICADO_REVOCADO.getCode(), causa(revocado));
		// The same stored CRL petition accepts the good certificate, so the id does not bind the
		// answer to the certificate first checked with it.
		assertTrue(revalidar(pki.valido, id).getValido().booleanValue());

		// The stored OCSP answer of the good certificate does not vouch for the revoked one
		String ocsp = validar(2, pki.valido, TestPki.USO_OCSP).getIdPeticion();
		assertTrue(revalidar(pki.valido, ocsp).getValido().booleanValue());
		assertEquals(ResultadoValidacionCertificado.OCSP_INVALIDO.getCode(), causa(revalidar(pki.revocado, ocsp)));
	}

	private static ResultadoValidacionCertificado revalidar(KeyStore.PrivateKeyEntry entrada, String idPeticion) throws Exception {
		// The use is USO_CRL whatever the stored petition was, including the OCSP one above.
		String xml = peticion(TestPki.certificado(entrada), TestPki.USO_CRL, idPeticion);
		return XML.parseResponse(validacion.validate_v3(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void raizDesconocidaYPeticionMalFormada() throws Exception {
		// A fresh self-signed certificate whose issuer the server does not hold. Its validity
		// window runs from one hour before now to one hour after (3600000 ms each way), so the
		// expected cause is the unknown root and not expiry.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair claves = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(new X500Principal("CN=CA Desconocida, O=Otra"));
		gen.setSubjectDN(new X500Principal("CN=CA Desconocida, O=Otra"));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		gen.setPublicKey(claves.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSA");
		X509Certificate desconocido = gen.generate(claves.getPrivate(), "BC");
		ResultadoValidacionCertificado resultado = XML.parseResponse(
				validacion.validate(peticion(desconocido, TestPki.USO_CRL, null)).getBytes(StandardCharsets.UTF_8));
		assertFalse(resultado.getValido().booleanValue());
		assertEquals(ResultadoValidacionCertificado.RAIZ_NO_ENCONTRADA.getCode(), causa(resultado));

		// Sin proposito: no se puede validar, por un error del XML
		resultado = XML.parseResponse(validacion.validate(
				"<request><uso><entorno>DESARROLLO</entorno></uso><certificate>MIIB</certificate></request>").getBytes(StandardCharsets.UTF_8));
		// Validado is false here, so causa reads the first entry of the list of causes.
		assertFalse(resultado.getValidado().booleanValue());
		assertEquals(ResultadoValidacionCertificado.XML_ERROR.getCode(), causa(resultado));
	}
}
