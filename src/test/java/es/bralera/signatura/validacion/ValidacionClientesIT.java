/*
 * Integration tests that run two validation clients against the shared test server and PKI.
 * ValidadorCertificados is configured through a properties file that names the environment and the
 * HTTP endpoint. ValidacionProxy is given the SOAP endpoint directly. Both answers are parsed with
 * XML.parseResponse: a valid certificate over HTTP, also checking the signed response and the root
 * list, and a revoked certificate over SOAP.
 */
package es.bralera.signatura.validacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.TestPki;
import es.bralera.signatura.TestServer;
import es.bralera.signatura.cliente.ValidadorCertificados;
import es.bralera.signatura.cliente.XML;
import es.bralera.signatura.cliente.services.validacion.ValidacionProxy;
import es.bralera.signatura.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The validation clients against the started server: 003 ValidadorCertificados over the HTTP
 * endpoint ValidacionCertificados, and the 006 Axis proxy over the SOAP service
 * /services/ValidacionCertificados; cliente.XML reads (and verifies) the signed answers.
 */
public class ValidacionClientesIT {

	private static TestPki pki;
	private static TestServer server;

	@BeforeClass
	public static void preparar() throws Exception {
		// Set once and used by both tests.
		pki = TestPki.get();
		server = TestServer.get();
	}

	@Test
	public void validadorCertificadosValidaPorHttp() throws Exception {
		Properties propiedades = new Properties();
		// Uses the first value of TestPki.USO_CRL as the environment; the SOAP test passes the
		// whole array to ValidacionIT.peticion.
		propiedades.setProperty("ENTORNO", TestPki.USO_CRL[0]);
		propiedades.setProperty("URL_SERVIDOR", server.url("/ValidacionCertificados"));
		// The client takes a file path, so the properties are written to a fresh directory under
		// target.
		File fichero = new File(Files.createTempDirectory(new File("target").toPath(), "cliente").toFile(), "config.properties");
		try (OutputStream out = new FileOutputStream(fichero)) {
			propiedades.store(out, null);
		}
		ValidadorCertificados validador = new ValidadorCertificados(fichero.getPath());

		// The client reads the certificate as a stream of its DER encoding.
		byte[] respuesta = validador.validarCertificadoFirma(new ByteArrayInputStream(TestPki.certificado(pki.valido).getEncoded()));
		ResultadoValidacionCertificado resultado = XML.parseResponse(respuesta);
		assertTrue(resultado.getValidado().booleanValue());
		assertTrue(resultado.getValido().booleanValue());
		// The serial number is compared as the decimal text of the BigInteger.
		assertEquals(TestPki.certificado(pki.valido).getSerialNumber().toString(), resultado.getNumeroSerie());
		// Respuesta firmada por el validador (FIRMAR_XML_VALIDADOR)
		assertTrue(XML.isFirmado(respuesta));
		assertTrue(XML.verificaFirma(respuesta));

		String raices = validador.getListaCertificadoRaizXML();
		// The root list must carry the root certificate as unbroken Base64 inside a certificado
		// element.
		assertTrue(raices, raices.contains("<certificado>" + Base64.encodeBytes(pki.raiz.getEncoded(), Base64.DONT_BREAK_LINES) + "</certificado>"));
	}

	@Test
	public void validacionProxyValidaPorSoap() throws Exception {
		ValidacionProxy proxy = new ValidacionProxy();
		// Points the proxy at the server's SOAP path instead of its default endpoint.
		proxy.setEndpoint(server.url("/services/ValidacionCertificados"));
		String xml = proxy.validate(ValidacionIT.peticion(TestPki.certificado(pki.revocado), TestPki.USO_CRL, null));
		ResultadoValidacionCertificado resultado = XML.parseResponse(xml.getBytes(StandardCharsets.UTF_8));
		assertTrue(resultado.getValidado().booleanValue());
		// Revocation is reported as validated but not valid, with the revoked cause code.
		assertFalse(resultado.getValido().booleanValue());
		assertEquals(ResultadoValidacionCertificado.CERTIFICADO_REVOCADO.getCode(), ValidacionIT.causa(resultado));
	}
}
