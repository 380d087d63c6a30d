package es.bralera.signatura.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.TestServer;
import es.bralera.signatura.ejb.Custodia;
import es.bralera.signatura.ejb.CustodiaHome;
import es.bralera.signatura.ejb.DocumentosFirmados;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.ejb.PeticionCustodia;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.FirmanteListadoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.tsp.TimeStampToken;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

/**
 * Las p&aacute;ginas de consulta p&uacute;blica de una custodia por el hash de la reserva del
 * documento, sin sesi&oacute;n ni credenciales: ViewCust (la custodia en viewcust.jsp), ViewDoc
 * (el documento), ViewDocTimestamped (el PDF con el sello del &uacute;ltimo firmante en su firma)
 * y ViewSel (un sello). El documento es un PDF firmado en dos niveles sin sellos de tiempo: el
 * sello del firmante (FIRMANTE) lo pide el servidor al custodiarlo.
 */
public class ConsultaPublicaIT {

	private static String hash;
	private static DocumentoData doc;
	private static byte[] pdf;
	private static FirmanteData ultimo;
	private static SelloData selloFirmante;

	@BeforeClass
	public static void pdfReservadoYCustodiado() throws Exception {
		DocumentosFirmados documentos = DocumentosFirmados.get();
		TestServer server = TestServer.get();
		Custodia custodia = server.home("Custodia", CustodiaHome.class).create();
		PeticionCustodia aplicacion = documentos.aplicacion;
		// The nanoTime suffix gives each run its own code, so the reservation below is not one
		// already made on the same server.
		String codigo = "PUB" + System.nanoTime();
		// The reservation returns the hash as UTF-8 bytes. Every public URL in this class is keyed
		// by it.
		hash = new String(custodia.reservarDocumento(aplicacion.login, aplicacion.password, codigo), StandardCharsets.UTF_8);
		// Two signatures with the same certificate and no timestamp (null) give a PDF with two
		// revisions. Any timestamp found later must have been added by the server.
		pdf = DocumentosFirmados.firmarPdf(DocumentosFirmados.firmarPdf(DocumentosFirmados.pdf(codigo),
				documentos.pki.valido, null), documentos.pki.valido, null);
		byte[] respuesta = custodia.custodiarPDFFirmado_v2(aplicacion.peticion("publico.pdf", codigo, documentos.tipo, pdf)
				.getBytes(StandardCharsets.UTF_8));
		// Custody must end with ResultMinor "Archive". The whole response is the failure message.
		assertEquals(new String(respuesta, StandardCharsets.UTF_8), "Archive", PeticionCustodia.valor(respuesta, "dss:ResultMinor"));
		doc = documentos.documento(codigo);
		GestionCustodia gestion = server.home("GestionCustodia", GestionCustodiaHome.class).create();
		FirmanteListadoData[] niveles = gestion.getDocumento(doc.getId(), doc.getVersionJerarquiaFirmas()).getFirmantes();
		// The last level of the hierarchy is level 2. Its first signer (index 0) is the one shown
		// as "Nivel 2, orden 1" on the page.
		ultimo = (FirmanteData) niveles[niveles.length - 1].getData(0);
		SelloListadoData sellos = ultimo.getSellos();
		// Only a seal of type FIRMANTE is kept, and if there are several the last one wins. With
		// none, the setup fails below.
		for (int i = 0; i < sellos.getNumeroFilas(); i++) {
			SelloData sel = (SelloData) sellos.getData(i);
			if ("FIRMANTE".equals(sel.getTipo())) {
				selloFirmante = gestion.consultarSello(sel.getId(), doc.getVersionJerarquiaFirmas());
			}
		}
		assertNotNull(selloFirmante);
	}

	/** La respuesta de una URL p&aacute;blica: su estado, su tipo y su contenido. */
	private static final class Respuesta {
		final int estado;
		final String tipo;
		final byte[] cuerpo;

		Respuesta(String ruta) throws Exception {
			// The request carries no session and no credentials.
			HttpURLConnection con = (HttpURLConnection) new URL(TestServer.get().url(ruta)).openConnection();
			estado = con.getResponseCode();
			tipo = con.getContentType();
			// HttpURLConnection throws from getInputStream on error codes, so those bodies come
			// from the error stream. That stream may be null, which gives an empty body.
			try (InputStream is = estado < 400 ? con.getInputStream() : con.getErrorStream()) {
				cuerpo = is == null ? new byte[0] : is.readAllBytes();
			}
		}

		String texto() {
			// ISO-8859-1 maps each byte to one char, so any body, even a binary one, becomes text
			// without failing.
			return new String(cuerpo, StandardCharsets.ISO_8859_1);
		}
	}

	private static String h() throws Exception {
		// The hash is URL-encoded for use in a path or query. The page's links are expected in
		// this same encoded form.
		return URLEncoder.encode(hash, "UTF-8");
	}

	/** ViewCust: la custodia con su documento, firmantes y sellos, y los enlaces a los dem&aacute;s servlets. */
	@Test
	public void viewCustMuestraLaCustodia() throws Exception {
		Respuesta r = new Respuesta("/ViewCust/" + h());
		String pagina = r.texto();
		assertEquals(pagina, 200, r.estado);
		assertTrue(r.tipo, r.tipo.startsWith("text/html"));
		assertTrue(pagina, pagina.contains("publico.pdf") && pagina.contains(doc.getCodigoExterno()));
		assertTrue(pagina, pagina.contains("Custodia v&aacute;lida: S&iacute;"));
		assertTrue(pagina, pagina.contains("Jerarqu&iacute;a de firmas v&aacute;lida: S&iacute;"));
		assertTrue(pagina, pagina.contains("Nivel 2, orden 1: " + ultimo.getNombre()));
		// The closing quote proves the link ends right after the hash.
		assertTrue(pagina, pagina.contains("/ViewDoc?hash=" + h() + "\""));
		assertTrue(pagina, pagina.contains("/ViewDocTimestamped?hash=" + h() + "\""));
		assertTrue(pagina, pagina.contains("/ViewSel?hash=" + h() + "&id=" + selloFirmante.getId() + "\""));
	}

	/** ViewDoc y ViewSel env&iacute;an el documento custodiado y el sello tal como est&aacute;n guardados. */
	@Test
	public void viewDocYViewSelEnvianDocumentoYSello() throws Exception {
		Respuesta r = new Respuesta("/ViewDoc?hash=" + h());
		assertEquals(200, r.estado);
		assertTrue(r.tipo, r.tipo.startsWith("application/pdf"));
		// The stored PDF must come back byte for byte, with no stamp added.
		assertArrayEquals(pdf, r.cuerpo);

		r = new Respuesta("/ViewSel?hash=" + h() + "&id=" + selloFirmante.getId());
		assertEquals(200, r.estado);
		assertTrue(r.tipo, r.tipo.startsWith("application/data"));
		assertArrayEquals(selloFirmante.getEncoded(), r.cuerpo);
	}

	/**
	 * ViewDocTimestamped: el PDF, guardado de nuevo, lleva en la firma del &uacute;ltimo
	 * firmante su sello de tiempo (id-aa-timeStampToken), que el PDF custodiado no tiene.
	 */
	@Test
	public void viewDocTimestampedAnadeElSelloDelFirmante() throws Exception {
		AcroFields original = new PdfReader(pdf).getAcroFields();
		String primera = null, ultima = null;
		// With exactly two signatures, the one at revision 1 is the first and the other is the
		// last.
		for (Object nombre : original.getSignatureNames()) {
			if (original.getRevision((String) nombre) == 1) primera = (String) nombre; else ultima = (String) nombre;
		}
		// The stored PDF has no token, so a token in the served PDF can only come from
		// ViewDocTimestamped.
		assertNull(original.verifySignature(ultima).getTimeStampToken());

		Respuesta r = new Respuesta("/ViewDocTimestamped?hash=" + h());
		assertEquals(200, r.estado);
		assertTrue(r.tipo, r.tipo.startsWith("application/pdf"));
		AcroFields firmas = new PdfReader(r.cuerpo).getAcroFields();
		TimeStampToken token = firmas.verifySignature(ultima).getTimeStampToken();
		assertNotNull(token);
		// The embedded token is exactly the stored FIRMANTE seal.
		assertArrayEquals(selloFirmante.getEncoded(), token.getEncoded());
		assertTrue(firmas.verifySignature(ultima).verifyTimestampImprint());
		// Only the last signature gets a stamp.
		assertNull(firmas.verifySignature(primera).getTimeStampToken());
		// The stamp goes into the signature's reserved space: both signatures stay valid.
		assertTrue(firmas.verifySignature(ultima).verify());
		assertTrue(firmas.verifySignature(primera).verify());
	}

	/** Un hash sin reserva: los cuatro servlets contestan 404. */
	@Test
	public void hashDesconocidoDa404() throws Exception {
		// The nanoTime suffix keeps this hash from matching any reservation.
		String desconocido = "NOHASH" + System.nanoTime();
		// ViewSel gets a real seal id, so its 404 can only come from the unknown hash.
		for (String ruta : new String[] {"/ViewCust/" + desconocido, "/ViewDoc?hash=" + desconocido,
				"/ViewDocTimestamped?hash=" + desconocido, "/ViewSel?hash=" + desconocido + "&id=" + selloFirmante.getId()}) {
			assertEquals(ruta, 404, new Respuesta(ruta).estado);
		}
	}
}
