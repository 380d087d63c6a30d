package es.bralera.signatura.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.TestPki;
import es.bralera.signatura.TestServer;
import es.bralera.signatura.custodia.CadESBuilder;
import es.bralera.signatura.custodia.XAdESBuilder;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.ejb.Custodia;
import es.bralera.signatura.ejb.CustodiaHome;
import es.bralera.signatura.ejb.DocumentosFirmados;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.ejb.PeticionCustodia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * La consola de administración sobre HTTP, como la usa un navegador: las páginas de
 * /admin, los formularios enviados al BitController y la subida de certificados a
 * CertificadoUpload, con la sesión en una cookie. Los pasos van en orden y comparten los datos.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsolaAdministracionIT {

	/**
	 * Charset used both ways: to URL-encode form fields and multipart headers, and to decode every
	 * returned page, including the names deleted in paso3.
	 */
	private static final String CODIFICACION = "ISO-8859-15";
	/** Sufijo de los nombres de este test: el servidor es compartido */
	private static final String N = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Static so the session cookie survives across test methods, since JUnit builds a new instance
	 * of the class for each test method.
	 */
	private static final Navegador navegador = new Navegador();
	/**
	 * Set by paso1 and read again by paso7, so paso7 only works after paso1 has passed in the same
	 * run.
	 */
	private static String idAplicacion, idTipo, idPolitica;

	/**
	 * Creates an application, a document type and a custody policy for that type, then builds,
	 * edits, validates and browses a signature hierarchy for the policy.
	 */
	@Test
	public void paso1_aplicacionTipoDocumentoPoliticaYJerarquiaDeFirmas() throws Exception {
		// The first request also lets the server issue the session cookie that every later call
		// sends back.
		assertTrue(navegador.get("/admin/").contains("accion=AplicacionLis"));
		// Id "0" asks for an insert; the reply is the edit form of the new application, so its id
		// is read from that form's hidden id field.
		String pagina = navegador.post("accion", "AplicacionIns", "id", "0", "nombre", "Aplicacion " + N,
				"login", "login" + N, "url", "http://localhost/" + N, "password", "secreto");
		// grupo fails the test with the pattern and the page if nothing matches, so a missing id
		// stops the step here.
		idAplicacion = grupo(pagina, "name=\"id\" value=\"(\\d+)\"");
		assertTrue(pagina, pagina.contains("value=\"AplicacionSet\"") && pagina.contains("value=\"login" + N + "\""));

		pagina = navegador.post("accion", "TipoDocumentoIns", "nombre", "Tipo " + N, "codigoExterno", "TD" + N,
				"descripcion", "Facturas", "idAplicacion", idAplicacion);
		// The id is the table cell that comes right before this run's type name, so rows left by
		// earlier runs are not picked.
		idTipo = grupo(pagina, "<td>(\\d+)</td><td>Tipo " + N + "</td>");
		assertTrue(pagina, pagina.contains("<td>Aplicacion " + N + "</td>"));

		// El tipo se ofrece para la nueva política y, una vez usado, ya no
		pagina = navegador.get("/BitController?accion=AplicacionSel&id=" + idAplicacion);
		// The type is offered while no policy uses it; the check after the policy is created
		// expects the option to be gone.
		assertTrue(pagina, pagina.contains("<option value=\"" + idTipo + "\">Tipo " + N + "</option>"));
		pagina = navegador.post("accion", "PoliticaCustodiaIns", "idAplicacion", idAplicacion, "idTipoDocumento", idTipo,
				"periodoCaducidad", "365", "periodoPurgado", "30", "custodiarSinFirma", "S");
		// Anchored on the PoliticaCustodiaSet action input so that the id taken is the policy's,
		// not the application's.
		idPolitica = grupo(pagina, "value=\"PoliticaCustodiaSet\"><input type=\"hidden\" name=\"id\" value=\"(\\d+)\"");
		assertTrue(pagina, pagina.contains("name=\"periodoCaducidad\" value=\"365\""));
		assertFalse(pagina, pagina.contains("<option value=\"" + idTipo + "\">"));
		// This form omits custodiarSinFirma; paso7 posts the policy again with it set.
		pagina = navegador.post("accion", "PoliticaCustodiaSet", "id", idPolitica, "idAplicacion", idAplicacion,
				"idTipoDocumento", idTipo, "periodoCaducidad", "730", "periodoPurgado", "60", "comprobarCAdESBES", "S");
		assertTrue(pagina, pagina.contains("name=\"periodoCaducidad\" value=\"730\""));
		assertTrue(pagina, pagina.contains("name=\"comprobarCAdESBES\" value=\"S\" checked"));
		// A link with versionJerarquia=0 is the entry point for a hierarchy that does not exist
		// yet.
		assertTrue(pagina, pagina.contains("versionJerarquia=0\">Jerarqu"));

		String politica = "idPoliticaCustodia=" + idPolitica;
		// Starting a version returns a page whose heading carries the new version number and the
		// INICIADA state.
		pagina = navegador.get("/BitController?accion=JerarquiaFirmasNuevaVersion&" + politica);
		String version = grupo(pagina, "versi&oacute;n (\\d+) INICIADA</h1>");
		String jerarquia = politica + "&versionJerarquia=" + version;
		// Three signatures: level 1 with orders 1 and 2, the first with a mandatory seal, and a
		// single one on level 2.
		navegador.post("accion", "FirmaIns", "idPoliticaCustodia", idPolitica, "versionJerarquiaFirmas", version,
				"nivel", "1", "orden", "1", "selloObligatorio", "S");
		navegador.post("accion", "FirmaIns", "idPoliticaCustodia", idPolitica, "versionJerarquiaFirmas", version,
				"nivel", "1", "orden", "2");
		pagina = navegador.post("accion", "FirmaIns", "idPoliticaCustodia", idPolitica, "versionJerarquiaFirmas", version,
				"nivel", "2", "orden", "1");
		// Ids come back in page order. The later checks treat the first as level 1 order 1, the
		// second as level 1 order 2, and the third as the one on level 2.
		List<String> firmas = grupos(pagina, "<h3>Firma (\\d+), orden");
		assertEquals(pagina, 3, firmas.size());
		assertTrue(pagina, pagina.contains("<h2>Nivel 2</h2>"));
		String primera = firmas.get(0), segunda = firmas.get(1);

		// A rule on the first signature requiring subject CN Juan; the Set that follows changes
		// its value to Pedro.
		pagina = navegador.post("accion", "ReglaIns", "idPoliticaCustodia", idPolitica, "versionJerarquia", version,
				"idFirma", primera, "oidUbicacion", "SUBJECT", "oidCampo", "2.5.4.3", "nombreCampo", "CN", "valor", "Juan");
		// The rule id is read from its summary line, which shows the location, the field name and
		// its OID.
		String regla = grupo(pagina, "Regla (\\d+): Subject CN \\(2.5.4.3\\) =");
		pagina = navegador.post("accion", "ReglaSet", "id", regla, "idFirma", primera, "idPoliticaCustodia", idPolitica,
				"versionJerarquia", version, "nombreCampo", "CN", "oidCampo", "2.5.4.3", "oidUbicacion", "SUBJECT", "valor", "Pedro");
		assertTrue(pagina, pagina.contains("name=\"valor\" value=\"Pedro\""));

		// Se cambia el orden del nivel 1 y el sello obligatorio de la segunda firma
		pagina = navegador.post("accion", "FirmasOrdenNivelSet", "idPoliticaCustodia", idPolitica, "versionJerarquia", version,
				"nivel", "1", "idFirma1", primera, "orden" + primera, "2", "idFirma1", segunda, "orden" + segunda, "1");
		// The form repeats idFirma1 once per signature and keys each new order by the signature
		// id. Giving the first 2 and the second 1 puts the second under the "orden 1" heading.
		assertEquals(pagina, segunda, grupo(pagina, "<h3>Firma (\\d+), orden 1</h3>"));
		// This change goes through a GET with the flag in the query string, not through a form.
		pagina = navegador.get("/BitController?accion=FirmaSelloObligatorioSet&idPoliticaCustodia=" + idPolitica
				+ "&versionJerarquiaFirmas=" + version + "&id=" + segunda + "&selloObligatorio=S");
		// The seal line must directly follow the signature heading, after a single newline.
		assertTrue(pagina, pagina.contains("<h3>Firma " + segunda + ", orden 1</h3>\n<p>Sello obligatorio: S&iacute;"));
		// Deleting the only level-2 signature must also remove the level 2 heading.
		pagina = navegador.get("/BitController?accion=FirmaDel&id=" + firmas.get(2) + "&" + politica + "&versionJerarquiaFirmas=" + version);
		assertFalse(pagina, pagina.contains("<h2>Nivel 2</h2>"));

		// Validating turns the version ACTIVA, and the rule edited above is still listed under it.
		pagina = navegador.get("/BitController?accion=JerarquiaFirmasValidar&" + jerarquia);
		assertTrue(pagina, pagina.contains("versi&oacute;n " + version + " ACTIVA</h1>"));
		assertTrue(pagina, pagina.contains("Regla " + regla + ":"));
		// A new version (0) keeps the requested policy: its version list links to this one.
		pagina = navegador.get("/BitController?accion=JerarquiaFirmasSel&" + politica + "&versionJerarquia=0");
		// The version list on that page links back with the full policy and version query.
		assertTrue(pagina, pagina.contains("accion=JerarquiaFirmasSel&" + jerarquia + "\">"));
		pagina = navegador.get("/BitController?accion=AplicacionSel&id=" + idAplicacion);
		// The application page links to the active hierarchy and shows its version number.
		assertTrue(pagina, pagina.contains(jerarquia + "\">Jerarqu&iacute;a de firmas (versi&oacute;n " + version + ")"));

		// La versión de impresión no lleva los enlaces de la consola
		pagina = navegador.get("/BitController?accion=AplicacionLisImp");
		// The print list still shows application names as links but leaves out the console menu
		// link to ctrlAccesos.
		assertTrue(pagina, pagina.contains(">Aplicacion " + N + "</a>"));
		assertFalse(pagina, pagina.contains("accion=ctrlAccesos"));
	}

	/**
	 * Uploads a root certificate, attaches CRL and OCSP validation methods to it, reorders their
	 * priorities and deactivates one.
	 */
	@Test
	public void paso2_certificadoRaizSubidoConMetodosDeValidacionYPrioridades() throws Exception {
		// The BC provider is needed by certificado() and by the time stamp check in paso6;
		// addProvider leaves an already installed provider in place.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		// One key pair signs both certificates, so the OCSP certificate is issued by the CA under
		// the CA's own key.
		KeyPair claves = kpg.generateKeyPair();
		// Issuer equals subject, so this is self-signed, and ca=true marks it as a CA.
		X509Certificate ca = certificado(claves, "CN=CA Consola " + N, "CN=CA Consola " + N, true);
		X509Certificate ocsp = certificado(claves, "CN=CA Consola " + N, "CN=OCSP Consola " + N, false);

		String pagina = navegador.get("/BitController?accion=CertificadoRaizSel");
		assertTrue(pagina, pagina.contains("value=\"CertificadoRaizIns\""));
		// Multipart upload with an empty id inserts; the reply is the edit form, showing the
		// parsed subject and the uploaded file name.
		pagina = navegador.subir(ca, "accion", "CertificadoRaizIns", "id", "", "nombreCa", "CA " + N,
				"politicaCertificacion", "", "activo", "S");
		String id = grupo(pagina, "value=\"CertificadoRaizSet\"><input type=\"hidden\" name=\"id\" value=\"(\\d+)\"");
		assertTrue(pagina, pagina.contains("Subject: CN=CA Consola " + N + "<br>"));
		assertTrue(pagina, pagina.contains("Fichero: certificado.cer"));
		// The root list must link to the new certificate by id under its display name.
		assertTrue(navegador.get("/BitController?accion=CertificadoRaizLis").contains("CertificadoRaizSel&id=" + id + "\">CA " + N + "</a>"));
		// Sin fichero solo cambian los datos
		pagina = navegador.post("accion", "CertificadoRaizSet", "id", id, "nombreCa", "CA modificada " + N,
				"politicaCertificacion", "1.2.3", "activo", "S");
		// A plain post with no file updates the name and policy while the stored certificate, and
		// so its subject, stays the same.
		assertTrue(pagina, pagina.contains("<h1>Certificado ra&iacute;z CA modificada " + N + "</h1>"));
		assertTrue(pagina, pagina.contains("Subject: CN=CA Consola " + N + "<br>"));

		// Un método CRL para todos los usos y uno OCSP para firma en desarrollo, cada uno con su certificado
		pagina = navegador.subir(ca, "accion", "MetodoValidacionCRLIns", "idCertificado", id, "id", "", "idTipoMetodo", "CRL",
				"descripcion", "CRL " + N, "url", navegador.url("/crl?id=" + id), "idEntorno", "", "idProposito", "",
				"numeroUnidadesTiempo", "1", "idUnidadTiempo", "HORA", "usuario", "", "password", "");
		// The method id is taken from the heading, which shows it before the description.
		String crl = grupo(pagina, "M&eacute;todo de validaci&oacute;n (\\d+) CRL " + N + "</h1>");
		assertTrue(pagina, pagina.contains("value=\"MetodoValidacionCRLSet\""));
		// The OCSP method gets the second certificate and one environment and purpose, unlike the
		// CRL one, which leaves both empty.
		pagina = navegador.subir(ocsp, "accion", "MetodoValidacionOCSPIns", "idCertificado", id, "id", "", "idTipoMetodo", "OCSP",
				"descripcion", "OCSP " + N, "url", navegador.url("/ocsp"), "idEntorno", "DESARROLLO", "idProposito", "FIRMA",
				"numeroUnidadesTiempo", "1", "idUnidadTiempo", "HORA", "usuario", "", "password", "");
		String metodoOcsp = grupo(pagina, "M&eacute;todo de validaci&oacute;n (\\d+) OCSP " + N + "</h1>");
		// Modificación sin certificado, manteniendo los usos
		pagina = navegador.post("accion", "MetodoValidacionOCSPSet", "idCertificado", id, "id", metodoOcsp, "idTipoMetodo", "OCSP",
				"descripcion", "OCSP modificado " + N, "url", navegador.url("/ocsp"), "idEntorno", "DESARROLLO", "idProposito", "FIRMA",
				"numeroUnidadesTiempo", "2", "idUnidadTiempo", "DIA", "mantenerUsos", "S");
		assertTrue(pagina, pagina.contains("OCSP modificado " + N + "</h1>"));
		assertTrue(pagina, pagina.contains("<option value=\"DIA\" selected>"));

		pagina = navegador.get("/BitController?accion=CertificadoRaizSel&id=" + id);
		// Each priority row has an input named valor plus its row id; five are expected, four of
		// them with links to the CRL method.
		List<String> prioridades = grupos(pagina, "name=\"valor(\\d+)\"");
		assertEquals(pagina, 5, prioridades.size());
		assertEquals(pagina, 4, grupos(pagina, "(accion=MetodoValidacionSel&id=" + crl + "&)").size());
		List<String> parametros = new ArrayList<>();
		parametros.addAll(List.of("accion", "PrioridadMetodoSet", "idCertificado", id));
		// Builds one id and valor<id> pair per row, numbering them 1 to n in page order. Rows 7, 8
		// and 9 would get valor7=1, valor8=2 and valor9=3.
		for (int i = 0; i < prioridades.size(); i++) {
			parametros.addAll(List.of("id", prioridades.get(i), "valor" + prioridades.get(i), String.valueOf(i + 1)));
		}
		// Flattened into the name, value, name, value array that post expects.
		pagina = navegador.post(parametros.toArray(new String[0]));
		for (int i = 0; i < prioridades.size(); i++) {
			assertTrue(pagina, pagina.contains("name=\"valor" + prioridades.get(i) + "\" value=\"" + (i + 1) + "\""));
		}

		// Desactivar el método OCSP lo lleva a la lista de desactivados
		pagina = navegador.get("/BitController?accion=MetodoValidacionDel&id=" + metodoOcsp + "&idCertificado=" + id);
		assertFalse(pagina, pagina.contains("<td>OCSP</td>"));
		pagina = navegador.get("/BitController?accion=CertificadoRaizSel&id=" + id + "&mostrarDesactivados=true");
		assertTrue(pagina, pagina.contains("accion=MetodoValidacionDel&id=" + metodoOcsp + "&idCertificado=" + id + "\">Activar</a>"));
	}

	/**
	 * Adds two time-stamping URLs, edits one, reorders them, deactivates one and deletes both. The
	 * URL is the record's key: Upd, OrdenSet and Del identify it by name.
	 */
	@Test
	public void paso3_urlsDeSelladoAltaOrdenYBorrado() throws Exception {
		String a = "http://localhost:1/tsa-" + N + "-a", b = "http://localhost:1/tsa-" + N + "-b";
		String pagina = navegador.get("/BitController?accion=UrlSelladoNew");
		// A new entry form carries id -1.
		assertTrue(pagina, pagina.contains("value=\"UrlSelladoIns\"><input type=\"hidden\" name=\"id\" value=\"-1\""));
		pagina = navegador.post("accion", "UrlSelladoIns", "id", "-1", "nombre", a, "orden", "901", "activa", "S",
				"tipo", "es.bralera.signatura.data.UrlSelladoData");
		// The insert reply reloads the window that opened it, and turns into an update form with
		// the name read-only.
		assertTrue(pagina, pagina.contains("window.opener.location.reload()"));
		assertTrue(pagina, pagina.contains("value=\"UrlSelladoUpd\"") && pagina.contains("value=\"" + a + "\" size=\"60\" readonly"));
		navegador.post("accion", "UrlSelladoIns", "id", "-1", "nombre", b, "orden", "902", "activa", "S",
				"tipo", "es.bralera.signatura.data.UrlSelladoData");
		// Upd has no id field; the record is found by nombre. This changes b's order from 902 to
		// 903 and its type.
		pagina = navegador.post("accion", "UrlSelladoUpd", "nombre", b, "orden", "903",
				"tipo", "es.bralera.signatura.data.HTTPUnauthenticatedRFC3161UrlSelladoData");
		assertTrue(pagina, pagina.contains("name=\"orden\" value=\"903\""));
		assertTrue(pagina, pagina.contains("<option selected>es.bralera.signatura.data.HTTPUnauthenticatedRFC3161UrlSelladoData"));

		pagina = navegador.get("/BitController?accion=UrlSelladoLis");
		// The list sorts by order, so a (901) comes before b (903).
		assertTrue(pagina, pagina.indexOf(a) < pagina.indexOf(b));
		// b pasa delante de a y a queda inactiva
		pagina = navegador.post("accion", "UrlSelladoOrdenSet", "id", a, "orden" + a, "905", "id", b, "orden" + b, "904", "activa" + b, "S");
		assertTrue(pagina, pagina.indexOf(b) < pagina.indexOf(a));
		assertTrue(pagina, pagina.contains("name=\"activa" + a + "\" value=\"S\" >"));
		assertTrue(pagina, pagina.contains("name=\"activa" + b + "\" value=\"S\" checked"));

		// The name goes in the query string, so its ':' and '/' are URL-encoded with the same
		// charset as the forms.
		pagina = navegador.get("/BitController?accion=UrlSelladoDel&nombre=" + URLEncoder.encode(a, CODIFICACION));
		assertFalse(pagina, pagina.contains(a));
		pagina = navegador.get("/BitController?accion=UrlSelladoDel&nombre=" + URLEncoder.encode(b, CODIFICACION));
		assertFalse(pagina, pagina.contains(b));
	}

	/**
	 * Searches documents with a filter held in the session, then checks the access statistics
	 * built from the actions called so far.
	 */
	@Test
	public void paso4_busquedaDeDocumentosYEstadisticasDeAcceso() throws Exception {
		String pagina = navegador.get("/BitController?accion=DocumentoLisFiltro");
		// Before any search the page reports zero documents.
		assertTrue(pagina, pagina.contains("<p>0 documentos.</p>"));
		pagina = navegador.post("accion", "DocumentoLisFiltro", "operacion", "buscar", "nombreAplicacion", "Aplicacion " + N,
				"idTipoDocumento", "", "estado", "", "custodiado", "", "fechaCreacionDesde", "01/01/2020");
		// This run's application has no documents yet; paso7 adds the first one.
		assertTrue(pagina, pagina.contains("<p>0 documentos.</p>"));
		// El filtro queda en la sesión
		pagina = navegador.get("/BitController?accion=DocumentoLisFiltro");
		assertTrue(pagina, pagina.contains("name=\"nombreAplicacion\" value=\"Aplicacion " + N + "\""));
		// Search with no fields; the count depends on the data on the shared server, so only the
		// message format is checked.
		pagina = navegador.post("accion", "DocumentoLisFiltro", "operacion", "buscar");
		assertTrue(pagina, pagina.matches("(?s).*<p>\\d+ documentos.</p>.*"));

		// Las acciones de los pasos anteriores, ordenadas por número de accesos descendente; la
		// primera llamada de una acción también cuenta
		navegador.get("/BitController?accion=Una" + N);
		pagina = navegador.get("/BitController?accion=ctrlAccesos&tipoOrden=2&modo=2");
		assertTrue(pagina, pagina.contains("<td>FirmaIns</td>") && pagina.contains("<td>CertificadoRaizSel</td>"));
		assertTrue(pagina, pagina.contains("<tr><td>Una" + N + "</td><td>1</td>"));
		// Collects the count cell of every row in page order.
		List<String> accesos = grupos(pagina, "<tr><td>\\w+</td><td>(\\d+)</td>");
		assertTrue(pagina, accesos.size() > 10);
		// Each count must be no smaller than the next: 12, 12, 5 passes and 5, 12 fails.
		for (int i = 1; i < accesos.size(); i++) {
			assertTrue(pagina, Integer.parseInt(accesos.get(i - 1)) >= Integer.parseInt(accesos.get(i)));
		}
	}

	/**
	 * A CRL method posted with no idCertificado must end on the error page, showing the error code
	 * and the failing action class.
	 */
	@Test
	public void paso5_metodoDeValidacionSinCertificadoRaizVaALaPaginaDeError() throws Exception {
		// idCertificado es obligatorio: sin él la acción falla antes de grabar
		String pagina = navegador.post("accion", "MetodoValidacionCRLIns", "id", "", "idTipoMetodo", "CRL",
				"descripcion", "Sin certificado " + N, "url", "http://localhost/crl");
		assertTrue(pagina, pagina.contains("<b id=\"codigo\">BIT-ACT001</b>"));
		assertTrue(pagina, pagina.contains("es.bralera.signatura.actions.metodo.MetodoValidacionIns"));
	}

	/**
	 * Un PDF firmado en dos niveles y archivado: la búsqueda lo encuentra; su ficha con los
	 * firmantes por nivel y sus sellos (y la de impresión); las descargas del documento, el
	 * informe, la verificación, un sello y el CAdES-T; los recursos de validación del firmante y
	 * del sello de custodia, cada uno con su CRL. El XAdES-T de un documento XAdES.
	 */
	@Test
	public void paso6_documentoFirmadoFichaDescargasVerificacionYRecursos() throws Exception {
		// The shared test fixture provides a PKI, an application and a document type. custodiarPdf
		// archives a two-level signed PDF under the given code, and the returned record's id and
		// hierarchy version appear in every console URL below.
		DocumentosFirmados documentos = DocumentosFirmados.get();
		Custodia custodia = TestServer.get().home("Custodia", CustodiaHome.class).create();
		// N plus nanoTime keeps the code unique even across repeated calls in one run.
		String codigo = "CON" + N + System.nanoTime();
		DocumentoData doc = documentos.custodiarPdf(custodia, codigo);
		// Searching by document id must return this one document, linked to its record page.
		String pagina = navegador.post("accion", "DocumentoLisFiltro", "operacion", "buscar", "idDocumento", String.valueOf(doc.getId()));
		assertTrue(pagina, pagina.contains("<p>1 documentos.</p>"));
		String ver = "&versionJerarquiaFirmas=" + doc.getVersionJerarquiaFirmas();
		String ficha = "/BitController?accion=DocumentoSel&id=" + doc.getId() + ver;
		assertTrue(pagina, pagina.contains(ficha + "\">" + codigo + ".pdf</a>"));

		pagina = navegador.get(ficha);
		assertTrue(pagina, pagina.contains("<h1>Documento " + doc.getId() + " " + codigo + ".pdf</h1>"));
		assertTrue(pagina, pagina.contains("<p>Nivel 1, orden 1: C=ES,O=Signatura,CN=Valido\n"));
		// Takes the id in the validation-resource link on the level-2 signer's line, whose subject
		// contains CN=Valido.
		String firmante = grupo(pagina, "<p>Nivel 2, orden 1: [^<]*CN=Valido[^<]*<a href=\"[^\"]*accion=RecursoValidacionFirmanteGet&id=(\\d+)&");
		String selloFirmante = grupo(pagina, "<li>Sello (\\d+) signatura ");
		// Ids of the signer's time stamp and of the custody time stamp, told apart by the word
		// after the number.
		String selloCustodia = grupo(pagina, "<li>Sello (\\d+) custodia ");
		// The print view of the record has no console menu link but still lists the custody seal.
		assertFalse(pagina, navegador.get(ficha.replace("DocumentoSel", "DocumentoSelImp")).contains("accion=ctrlAccesos"));
		assertTrue(navegador.get(ficha.replace("DocumentoSel", "DocumentoSelImp")).contains("<li>Sello " + selloCustodia + " custodia "));

		// Ends in accion= so each download appends only its action name.
		String documento = "/BitController?id=" + doc.getId() + ver + "&accion=";
		// The PDF served by the console must be byte-for-byte what the custody service returns for
		// the same code.
		assertArrayEquals(custodia.consultarDocumento(documentos.aplicacion.login, documentos.aplicacion.password, codigo),
				navegador.bajar(documento + "DocumentoGet", "application/pdf"));
		byte[] informe = navegador.bajar(documento + "DocumentoInforme", "text/xml");
		// PeticionCustodia.valor reads the text of the named element from the XML bytes.
		assertEquals("CUSTODIA", PeticionCustodia.valor(informe, "inf:Accion"));
		assertEquals("Succes", PeticionCustodia.valor(navegador.bajar(documento + "DocumentoVerificar", "text/xml"), "dss:ResultMajor"));
		byte[] sello = navegador.bajar("/BitController?accion=SelloGet&id=" + selloFirmante + ver, "application/timestamp-reply");
		// The seal is parsed as a CMS time stamp token and validated against the PKI's TSA
		// certificate; validate throws if it does not verify.
		new TimeStampToken(new CMSSignedData(sello)).validate(TestPki.certificado(documentos.pki.tsa), "BC");
		// The CAdES-T download must be CMS whose first signer carries the unsigned attribute with
		// this OID.
		CMSSignedData cades = new CMSSignedData(navegador.bajar("/BitController?accion=CadESGet&idDocumento=" + doc.getId() + ver
				+ "&tipoCades=" + CadESBuilder.CadES_T, "application/smime"));
		SignerInformation firma = (SignerInformation) cades.getSignerInfos().getSigners().iterator().next();
		assertNotNull(firma.getUnsignedAttributes().get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14")));

		// Los recursos de validación: la lista y, con su número de serie, la CRL de la PKI
		for (String recursos : new String[] {"/BitController?accion=RecursoValidacionFirmanteGet&id=" + firmante + ver,
				"/BitController?accion=RecursoValidacionSelloGet&id=" + selloCustodia}) {
			pagina = navegador.get(recursos);
			String serie = grupo(pagina, "&serialNumber=(\\w+)\">");
			assertTrue(pagina, pagina.contains("<td>" + documentos.pki.urlCrl + "</td>"));
			// The downloaded CRL must be exactly the PKI's encoded CRL.
			assertArrayEquals(documentos.pki.crl.getEncoded(), navegador.bajar(recursos + "&serialNumber=" + serie, "application/pkix-crl"));
		}

		codigo = "XCON" + N + System.nanoTime();
		// A second document is archived through the custody EJB as XAdES, signed twice by the same
		// valid certificate, and the reply must say Archive.
		byte[] respuesta = custodia.custodiarDocumentoXAdES(documentos.aplicacion.peticion("contrato.xml", codigo, documentos.tipo,
				DocumentosFirmados.xades("Contrato", documentos.pki.valido, documentos.pki.valido)).getBytes(StandardCharsets.UTF_8));
		assertEquals(new String(respuesta, StandardCharsets.UTF_8), "Archive", PeticionCustodia.valor(respuesta, "dss:ResultMinor"));
		// Looked up by code, because the console's XAdES download needs the record id and
		// hierarchy version.
		doc = documentos.documento(codigo);
		String xades = new String(navegador.bajar("/BitController?accion=XAdESGet&idDocumento=" + doc.getId()
				+ "&versionJerarquiaFirmas=" + doc.getVersionJerarquiaFirmas() + "&tipoXAdES=" + XAdESBuilder.XAdES_T, "application/smime"),
				StandardCharsets.UTF_8);
		// Matched without a namespace prefix, so any prefix on the element passes.
		assertTrue(xades, xades.contains(":SignatureTimeStamp>"));
	}

	/**
	 * Un documento sin firmar custodiado por la aplicación del paso 1 (su política, con
	 * jerarquía de firmas, pasa a admitir documentos sin firma): la verificación de la consola
	 * (GestionCustodia) da el mismo resultado que la del servicio de custodia.
	 */
	@Test
	public void paso7_documentoSinFirmarSeVerificaDesdeLaConsola() throws Exception {
		// Posts the policy again with custodiarSinFirma=S, keeping 730 and 60 days;
		// comprobarCAdESBES is not sent this time.
		navegador.post("accion", "PoliticaCustodiaSet", "id", idPolitica, "idAplicacion", idAplicacion, "idTipoDocumento", idTipo,
				"periodoCaducidad", "730", "periodoPurgado", "60", "custodiarSinFirma", "S");
		Custodia custodia = TestServer.get().home("Custodia", CustodiaHome.class).create();
		// N alone keeps the code unique per run, and this method archives only one document under
		// it.
		String codigo = "SCON" + N;
		// Uses the login, password and external type code created in paso1, so the document lands
		// under this run's policy.
		byte[] respuesta = custodia.custodiarDocumento_v2(PeticionCustodia.peticion("login" + N, "secreto", "nota.txt", codigo, "TD" + N,
				"Nota sin firmar".getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		assertEquals(new String(respuesta, StandardCharsets.UTF_8), "Success", PeticionCustodia.valor(respuesta, "dss:ResultMajor"));
		assertEquals("Success", PeticionCustodia.valor(custodia.verificarDocumento_v2("login" + N, "secreto", codigo), "dss:ResultMajor"));

		String pagina = navegador.post("accion", "DocumentoLisFiltro", "operacion", "buscar", "nombreAplicacion", "Aplicacion " + N);
		// The record link is found by file name; the hierarchy version in it may be negative, so
		// the pattern allows a minus sign.
		String ficha = grupo(pagina, "href=\"[^\"]*(/BitController\\?accion=DocumentoSel&id=\\d+&versionJerarquiaFirmas=-?\\d+)\">nota.txt</a>");
		// The verification link is taken from the record page rather than built by hand.
		String verificar = grupo(navegador.get(ficha), "href=\"[^\"]*(/BitController\\?accion=DocumentoVerificar[^\"]*)\"");
		byte[] verificacion = navegador.bajar(verificar, "text/xml");
		assertEquals(new String(verificacion, StandardCharsets.UTF_8), "Succes", PeticionCustodia.valor(verificacion, "dss:ResultMajor"));
	}

	/**
	 * Returns group 1 of the first match of the pattern in the text, failing the test with both in
	 * the message when nothing matches.
	 */
	private static String grupo(String texto, String expresion) {
		Matcher m = Pattern.compile(expresion).matcher(texto);
		assertTrue(expresion + " en\n" + texto, m.find());
		return m.group(1);
	}

	/**
	 * Group 1 of every match in the text, in order; returns an empty list when nothing matches.
	 */
	private static List<String> grupos(String texto, String expresion) {
		List<String> lista = new ArrayList<>();
		Matcher m = Pattern.compile(expresion).matcher(texto);
		while (m.find()) lista.add(m.group(1));
		return lista;
	}

	/**
	 * Builds a certificate signed with the pair's private key through the BC provider. The serial
	 * comes from nanoTime, and it is valid from one hour before now (3600000 ms) to one day after
	 * (86400000 ms).
	 */
	private static X509Certificate certificado(KeyPair claves, String emisor, String titular, boolean ca) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		g.setIssuerDN(new X509Principal(emisor));
		g.setSubjectDN(new X509Principal(titular));
		g.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		g.setPublicKey(claves.getPublic());
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// Critical BasicConstraints with cA true, added only when asked for a CA.
		if (ca) g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		return g.generate(claves.getPrivate(), "BC");
	}

	/**
	 * Navegador mínimo: guarda la cookie de sesión, envía los formularios como los envía la
	 * consola (urlencoded al BitController, multipart con el fichero a CertificadoUpload) y
	 * devuelve la página, que ha de llegar con 200.
	 */
	private static final class Navegador {
		/**
		 * Only the name=value part of the last Set-Cookie seen; null until the server sends one,
		 * and then sent with every request.
		 */
		private String cookie;

		String url(String ruta) throws Exception {
			return TestServer.get().url(ruta);
		}

		String get(String ruta) throws Exception {
			// Neither a body nor a type, so pedir sends a GET.
			return pedir(ruta, null, null);
		}

		/** Formulario al BitController: nombre, valor, nombre, valor... */
		String post(String... campos) throws Exception {
			// Pairs become name=value joined by '&': ("accion","X","id","0") gives
			// "accion=X&id=0". An odd count fails with ArrayIndexOutOfBoundsException.
			StringBuilder cuerpo = new StringBuilder();
			for (int i = 0; i < campos.length; i += 2) {
				if (i > 0) cuerpo.append('&');
				cuerpo.append(URLEncoder.encode(campos[i], CODIFICACION)).append('=').append(URLEncoder.encode(campos[i + 1], CODIFICACION));
			}
			// The body bytes use the same charset as the encoded fields.
			return pedir("/BitController", "application/x-www-form-urlencoded", cuerpo.toString().getBytes(CODIFICACION));
		}

		/** Formulario multipart a CertificadoUpload con el certificado en el campo fichero */
		String subir(X509Certificate certificado, String... campos) throws Exception {
			// The boundary includes N; field values are written raw, so a value must not contain
			// the boundary line.
			String limite = "----consola" + N;
			ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
			for (int i = 0; i < campos.length; i += 2) {
				cuerpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campos[i] + "\"\r\n\r\n"
						+ campos[i + 1] + "\r\n").getBytes(CODIFICACION));
			}
			// The file part goes last, as fichero with the name certificado.cer, which the console
			// shows back after the upload.
			cuerpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"fichero\"; filename=\"certificado.cer\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(CODIFICACION));
			// The certificate travels in its DER encoding.
			cuerpo.write(certificado.getEncoded());
			// The trailing "--" closes the multipart body.
			cuerpo.write(("\r\n--" + limite + "--\r\n").getBytes(CODIFICACION));
			return pedir("/CertificadoUpload", "multipart/form-data; boundary=" + limite, cuerpo.toByteArray());
		}

		/** Un fichero que envía una acción: ha de llegar con 200 y ese tipo */
		byte[] bajar(String ruta, String tipo) throws Exception {
			// Checks status 200 and the content type by prefix, so a charset parameter still
			// passes; it does not read or update the cookie.
			HttpURLConnection con = abrir(ruta);
			assertEquals(ruta, 200, con.getResponseCode());
			assertTrue(ruta + " " + con.getContentType(), con.getContentType().startsWith(tipo));
			try (InputStream is = con.getInputStream()) {
				return is.readAllBytes();
			}
		}

		private HttpURLConnection abrir(String ruta) throws Exception {
			HttpURLConnection con = (HttpURLConnection) new URL(url(ruta)).openConnection();
			// Sends the stored session cookie, if any, on every request.
			if (cookie != null) con.setRequestProperty("Cookie", cookie);
			return con;
		}

		private String pedir(String ruta, String tipo, byte[] cuerpo) throws Exception {
			HttpURLConnection con = abrir(ruta);
			// Writing to the output stream makes HttpURLConnection send a POST; with no body it
			// stays a GET.
			if (cuerpo != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", tipo);
				try (OutputStream os = con.getOutputStream()) {
					os.write(cuerpo);
				}
			}
			// Waits for the response before reading headers; the cookie is updated whether or not
			// the status is 200.
			int estado = con.getResponseCode();
			String sesion = con.getHeaderField("Set-Cookie");
			// Keeps the text before the first ';', dropping attributes such as Path.
			if (sesion != null) cookie = sesion.substring(0, sesion.indexOf(';'));
			ByteArrayOutputStream pagina = new ByteArrayOutputStream();
			// For a status of 400 or above the body comes from the error stream, so an error page
			// still ends up in the assertion message.
			try (InputStream is = (estado < 400) ? con.getInputStream() : con.getErrorStream()) {
				is.transferTo(pagina);
			}
			String texto = pagina.toString(CODIFICACION);
			// Checked only after reading the body, so a failure shows the route and the whole
			// page.
			assertEquals(ruta + "\n" + texto, 200, estado);
			return texto;
		}
	}
}
