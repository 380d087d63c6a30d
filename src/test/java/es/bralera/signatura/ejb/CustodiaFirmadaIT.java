package es.bralera.signatura.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.SigningProfile;
import es.bralera.signatura.TestPki;
import es.bralera.signatura.TestServer;
import es.bralera.signatura.custodia.CadESBuilder;
import es.bralera.signatura.custodia.XAdESBuilder;
import es.bralera.signatura.dao.DocumentoDAO;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.FirmanteListadoData;
import es.bralera.signatura.data.HTTPUnauthenticatedRFC3161UrlSelladoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.data.UrlSelladoData;
import es.bralera.signatura.data.UrlSelladoListadoData;
import es.bralera.signatura.dominio.TipoSello;
import es.bralera.signatura.impl.CAIBSigner;
import es.bralera.signatura.impl.InternalParsedCertificateInterface;
import es.bralera.signatura.provider.impl.common.AbstractSigner;
import es.bralera.signatura.provider.impl.firefox.FirefoxSigner;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.validacion.RecursoValidacion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;

/**
 * Custodia de documentos firmados en el servidor arrancado, por el EJB Custodia como la pide un
 * cliente: PDF, S/MIME y XAdES firmados con la PKI de pruebas en una pol&iacute;tica de dos
 * niveles de firma, archivados con los sellos de custodia de la TSA del servidor; verificaci&oacute;n,
 * consulta e informe; las evidencias CAdES y XAdES, los sellos y los recursos de validaci&oacute;n
 * (CustodiaInterna, como la consola); las tareas de sellado y de sellos pendientes; los errores que
 * comprueba la custodia.
 */
public class CustodiaFirmadaIT {

	private static DocumentosFirmados documentos;
	private static PeticionCustodia aplicacion;
	private static TestPki pki;
	private static Custodia custodia;
	private static CustodiaInterna custodiaInterna;
	private static GestionCustodia gestion;

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@BeforeClass
	public static void aplicacionConJerarquiaDeDosNiveles() throws Exception {
		documentos = DocumentosFirmados.get();
		aplicacion = documentos.aplicacion;
		pki = documentos.pki;
		TestServer server = TestServer.get();
		custodia = server.home("Custodia", CustodiaHome.class).create();
		custodiaInterna = server.home("CustodiaInterna", CustodiaInternaHome.class).create();
		gestion = server.home("GestionCustodia", GestionCustodiaHome.class).create();
	}

	/**
	 * The nanoTime suffix keeps external codes apart across tests that share the server's data.
	 */
	private static String codigo(String prefijo) {
		return prefijo + System.nanoTime();
	}

	private static byte[] peticion(String nombre, String codigo, byte[] documento) {
		// The _v2 operations take the request as UTF-8 bytes; the v1 ones take the String.
		return aplicacion.peticion(nombre, codigo, documentos.tipo, documento).getBytes(StandardCharsets.UTF_8);
	}

	private static void assertResultado(String major, String minor, byte[] respuesta) throws Exception {
		assertEquals(new String(respuesta, StandardCharsets.UTF_8), major, PeticionCustodia.valor(respuesta, "dss:ResultMajor"));
		assertEquals(new String(respuesta, StandardCharsets.UTF_8), minor, PeticionCustodia.valor(respuesta, "dss:ResultMinor"));
	}

	private static DocumentoData documento(String codigo) throws Exception {
		return documentos.documento(codigo);
	}

	/** Los firmantes del documento por nivel con sus sellos, como los lee la consola. */
	private static FirmanteListadoData[] firmantes(DocumentoData doc) throws Exception {
		return gestion.getDocumento(doc.getId(), doc.getVersionJerarquiaFirmas()).getFirmantes();
	}

	/** Los tipos de los sellos de un firmante, en orden. */
	private static List<String> tiposSellos(FirmanteData fim) {
		List<String> tipos = new ArrayList<String>();
		SelloListadoData sellos = fim.getSellos();
		for (int i = 0; i < sellos.getNumeroFilas(); i++) {
			tipos.add(((SelloData) sellos.getData(i)).getTipo());
		}
		return tipos;
	}

	/**
	 * Searches from the end so the last stamp of that type wins. Returns null if there is none.
	 */
	private static SelloData sello(FirmanteData fim, TipoSello tipo) {
		SelloListadoData sellos = fim.getSellos();
		for (int i = sellos.getNumeroFilas() - 1; i >= 0; i--) {
			SelloData sel = (SelloData) sellos.getData(i);
			if (tipo.getCodigoLOV().equals(sel.getTipo())) {
				return sel;
			}
		}
		return null;
	}

	/** El firmante del &uacute;ltimo nivel (el que recibe los sellos de custodia y de archivo). */
	private static FirmanteData ultimoFirmante(DocumentoData doc) throws Exception {
		FirmanteListadoData[] niveles = firmantes(doc);
		return (FirmanteData) niveles[niveles.length - 1].getData(0);
	}

	/**
	 * Un sello guardado es un sello de la TSA del servidor (el certificado TSA de la PKI); si lo
	 * pidio el servidor, guarda su URL.
	 */
	private static void assertSelloDeLaTsa(SelloData sel, DocumentoData doc) throws Exception {
		// FIRMANTE stamps arrive inside the signature, so their URL is null.
		assertEquals(TipoSello.FIRMANTE.getCodigoLOV().equals(sel.getTipo()) ? null : documentos.urlSello, sel.getUrl());
		SelloData guardado = custodiaInterna.consultarSello(sel.getId(), doc.getVersionJerarquiaFirmas());
		TimeStampToken token = new TimeStampToken(new CMSSignedData(guardado.getEncoded()));
		// Fails unless the stored token is signed by the PKI's TSA certificate.
		token.validate(TestPki.certificado(pki.tsa), "BC");
	}

	/**
	 * PDF de dos niveles custodiado por las dos versiones de la operaci&oacute;n: archivado, con el
	 * sello del firmante y los de custodia; se verifica, se consulta, se informa y se exporta como
	 * CAdES de cada tipo; sus sellos y los recursos de validaci&oacute;n (la CRL de la PKI).
	 */
	@Test
	public void pdfFirmadoSeArchivaVerificaConsultaYExporta() throws Exception {
		String codigoV1 = codigo("PDF");
		byte[] pdf = documentos.pdfDosNiveles(codigoV1);
		assertResultado("Succes", "", custodia.custodiarPDFFirmado(aplicacion.peticion("v1.pdf", codigoV1, documentos.tipo, pdf)));
		DocumentoData docV1 = documento(codigoV1);
		assertTrue(docV1.isFirmado());
		assertNotNull(docV1.getFechaSellado());

		String codigo = codigo("PDF");
		DocumentoData doc = documentos.custodiarPdf(custodia, codigo);
		assertEquals(DocumentoData.PDF_FIRMADO, doc.getClase());
		// Archivado: el siguiente sello, dentro de PERIODO_SELLADO dias
		assertTrue(doc.getFechaSellado().after(new Timestamp(System.currentTimeMillis() + 300 * 24 * 3600 * 1000L)));
		FirmanteListadoData[] niveles = firmantes(doc);
		assertEquals(2, niveles.length);
		FirmanteData primero = (FirmanteData) niveles[0].getData(0);
		FirmanteData ultimo = (FirmanteData) niveles[1].getData(0);
		assertTrue(primero.getNombre(), primero.getNombre().contains("Valido"));
		// Only the last level carries stamps.
		assertEquals(Arrays.asList(), tiposSellos(primero));
		// The FIRMANTE stamp comes before the CUSTODIA stamp.
		assertEquals(Arrays.asList("FIRMANTE", "CUSTODIA"), tiposSellos(ultimo));
		assertSelloDeLaTsa(sello(ultimo, TipoSello.FIRMANTE), doc);
		assertSelloDeLaTsa(sello(ultimo, TipoSello.CUSTODIA), doc);

		assertResultado("Success", "", custodia.verificarDocumento_v2(aplicacion.login, aplicacion.password, codigo));
		PdfReader guardado = new PdfReader(custodia.consultarDocumento(aplicacion.login, aplicacion.password, codigo));
		assertEquals(2, guardado.getAcroFields().getSignatureNames().size());
		byte[] informe = custodia.obtenerInformeDocumento_v2(aplicacion.login, aplicacion.password, codigo);
		// Actions appear in the order they were called above: custody, verification, consultation.
		assertEquals(Arrays.asList("CUSTODIA", "VERIFICACION", "CONSULTA"), Arrays.asList(PeticionCustodia.valores(informe, "inf:Accion")));

		// Cada tipo de CAdES anade sus atributos no firmados al firmante
		String[][] cades = {
				{CadESBuilder.CadES_T, "1.2.840.113549.1.9.16.2.14"},
				{CadESBuilder.CadES_C, "1.2.840.113549.1.9.16.2.21", "1.2.840.113549.1.9.16.2.22"},
				{CadESBuilder.CadES_X_Long_Type_1, "1.2.840.113549.1.9.16.2.25", "1.2.840.113549.1.9.16.2.23", "1.2.840.113549.1.9.16.2.24"},
				{CadESBuilder.CadES_A, "1.2.840.113549.1.9.16.2.48"}};
		for (String[] tipo : cades) {
			CMSSignedData cms = new CMSSignedData(custodiaInterna.obtenerCadES(doc.getId(), doc.getVersionJerarquiaFirmas(), tipo[0]));
			SignerInformation firmante = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
			for (int i = 1; i < tipo.length; i++) {
				assertNotNull(tipo[0] + " " + tipo[i], firmante.getUnsignedAttributes().get(new org.bouncycastle.asn1.DERObjectIdentifier(tipo[i])));
			}
		}

		// La CRL con la que se valido el firmante y la del certificado de la TSA
		ArrayList recursos = custodiaInterna.obtenerRecursosValidacionFirmante(ultimo.getId(), doc.getVersionJerarquiaFirmas());
		assertFalse(recursos.isEmpty());
		RecursoValidacion recurso = (RecursoValidacion) recursos.get(0);
		assertEquals(RecursoValidacion.CRL, recurso.getTipo());
		assertEquals(pki.urlCrl, recurso.getUrl());
		assertArrayEquals(pki.crl.getEncoded(), recurso.getEncoded());
		// The custodia stamp's validation resources also include the PKI's CRL.
		recursos = custodiaInterna.obtenerRecursosValidacionSello(sello(ultimo, TipoSello.CUSTODIA).getId());
		assertFalse(recursos.isEmpty());
		assertArrayEquals(pki.crl.getEncoded(), ((RecursoValidacion) recursos.get(0)).getEncoded());
	}

	/** S/MIME (V1 y V2) y XAdES de dos niveles archivados; el XAdES se exporta de cada tipo. */
	@Test
	public void smimeYXadesFirmadosSeArchivan() throws Exception {
		String codigo = codigo("SMIME");
		byte[] smime = DocumentosFirmados.smime("Acta firmada", pki.valido, pki.valido);
		assertResultado("Succes", "", custodia.custodiarDocumentoSMIME(aplicacion.peticion("acta.eml", codigo, documentos.tipo, smime)));
		assertNotNull(documento(codigo).getFechaSellado());
		codigo = codigo("SMIME");
		assertResultado("Success", "Archive", custodia.custodiarDocumentoSMIME_v2(peticion("acta.eml", codigo, smime)));
		DocumentoData doc = documento(codigo);
		// El servidor sella al firmante que no trae sello (CAdES-T) antes del sello de custodia
		assertEquals(Arrays.asList("FIRMANTE", "CUSTODIA"), tiposSellos(ultimoFirmante(doc)));
		assertSelloDeLaTsa(sello(ultimoFirmante(doc), TipoSello.CUSTODIA), doc);
		assertResultado("Success", "", custodia.verificarDocumento_v2(aplicacion.login, aplicacion.password, codigo));
		// Su CAdES (CadESGet de la consola) es el S/MIME con la firma nueva, que se lee y verifica
		MimeMessage cades = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(
				custodiaInterna.obtenerCadES(doc.getId(), doc.getVersionJerarquiaFirmas(), CadESBuilder.CadES_T)));
		SMIMESigned firmado = new SMIMESigned((MimeMultipart) cades.getContent());
		SignerInformation firmante = (SignerInformation) firmado.getSignerInfos().getSigners().iterator().next();
		// The new S/MIME signature verifies against the valid certificate of the PKI.
		assertTrue(firmante.verify(TestPki.certificado(pki.valido), "BC"));

		codigo = codigo("XADES");
		byte[] xades = DocumentosFirmados.xades("Contrato", pki.valido, pki.valido);
		assertResultado("Success", "Archive", custodia.custodiarDocumentoXAdES(peticion("contrato.xml", codigo, xades)));
		doc = documento(codigo);
		assertEquals(DocumentoData.XADES, doc.getClase());
		FirmanteData ultimo = ultimoFirmante(doc);
		assertTrue(tiposSellos(ultimo).contains("CUSTODIA"));
		assertSelloDeLaTsa(sello(ultimo, TipoSello.CUSTODIA), doc);
		assertResultado("Success", "", custodia.verificarDocumento_v2(aplicacion.login, aplicacion.password, codigo));

		// XAdES-A lleva los sellos de archivo del firmante: los de la tarea de sellado
		sellarComoTareaSellado(doc);
		String[][] exportaciones = {
				{XAdESBuilder.XAdES_T, "SignatureTimeStamp"},
				{XAdESBuilder.XAdES_C, "CompleteCertificateRefs", "CertRefs", "CompleteRevocationRefs"},
				{XAdESBuilder.XAdES_X, "SigAndRefsTimeStamp"},
				{XAdESBuilder.XAdES_X_L, "CertificateValues", "RevocationValues"},
				{XAdESBuilder.XAdES_A, "ArchiveTimestamp"}};
		for (String[] tipo : exportaciones) {
			String xml = new String(custodiaInterna.obtenerXAdES(doc.getId(), doc.getVersionJerarquiaFirmas(), tipo[0]), StandardCharsets.UTF_8);
			for (int i = 1; i < tipo.length; i++) {
				// ":" plus the name plus ">" only matches namespace-prefixed start or end tags, so
				// an unprefixed element would fail this check.
				assertTrue(tipo[0] + " " + tipo[i], xml.contains(":" + tipo[i] + ">"));
			}
		}
	}

	/**
	 * Lo que hace TareaSellado con el documento: con su fecha de sellado pasada, esta entre los
	 * documentos a sellar a esta fecha y se sella.
	 */
	private static void sellarComoTareaSellado(DocumentoData doc) throws Exception {
		// One second in the past, so the document is due when listed at the current time.
		doc.setFechaSellado(new Timestamp(System.currentTimeMillis() - 1000));
		// Saved so the listing below sees the past date.
		DocumentoDAO.getDAO().setDocumento(doc);
		DocumentoListadoData lista = custodiaInterna.getListaDocumentosSellar(new Timestamp(System.currentTimeMillis()));
		boolean sellado = false;
		for (int i = 0; i < lista.getNumeroFilas(); i++) {
			DocumentoData sellar = (DocumentoData) lista.getData(i);
			if (sellar.getId() == doc.getId()) {
				custodiaInterna.sellarDocumento(sellar);
				sellado = true;
			}
		}
		// Fails if the document was not among those due for stamping.
		assertTrue(sellado);
	}

	/**
	 * Las tareas de sellado hechas como las hacen ellas: TareaSellado sella de archivo los
	 * documentos cuya fecha de sellado ha pasado; con la TSA caida la custodia deja el sello de
	 * custodia pendiente y TareaSelladoPendiente lo genera cuando la TSA vuelve.
	 */
	@Test
	public void tareasDeSelladoYDeSellosPendientes() throws Exception {
		DocumentoData doc = documentos.custodiarPdf(custodia, codigo("SEL"));
		sellarComoTareaSellado(doc);
		SelloData archivo = sello(ultimoFirmante(doc), TipoSello.ARCHIVADO);
		assertNotNull(archivo);
		assertSelloDeLaTsa(archivo, doc);
		// Archive stamping moves the next stamping date into the future.
		assertTrue(documento(doc.getCodigoExterno()).getFechaSellado().after(new Timestamp(System.currentTimeMillis())));

		// Con todas las URL de sellado apagadas salvo un puerto cerrado, la TSA no contesta
		String codigo = codigo("PEN");
		// The current names, orders and active flags are saved here so they can be restored.
		UrlSelladoListadoData urls = gestion.getListadoUrlSellado();
		String[] nombres = new String[urls.getNumeroFilas()];
		int[] ordenes = new int[nombres.length];
		boolean[] activas = new boolean[nombres.length];
		for (int i = 0; i < nombres.length; i++) {
			UrlSelladoData url = (UrlSelladoData) urls.getData(i);
			nombres[i] = url.getNombre();
			ordenes[i] = url.getOrden();
			activas[i] = url.isActiva();
		}
		UrlSelladoData caida = new HTTPUnauthenticatedRFC3161UrlSelladoData();
		// Port 0 picks a free port, and the socket closes at the end of the block, so nothing
		// listens there and the TSA call fails.
		try (ServerSocket puerto = new ServerSocket(0)) {
			caida.setNombre("http://localhost:" + puerto.getLocalPort() + "/timestamp");
		}
		caida.setActiva(true);
		byte[] respuesta;
		try {
			// An all-false array deactivates every existing URL, leaving only the unreachable one.
			gestion.setUrlSelladoList(nombres, ordenes, new boolean[nombres.length]);
			gestion.insUrlSellado(caida);
			respuesta = custodia.custodiarPDFFirmado_v2(peticion("p.pdf", codigo, documentos.pdfDosNiveles(codigo)));
		} finally {
			// Restored in finally so later tests get the original URLs, orders and active flags
			// even if custodia fails.
			gestion.delUrlSellado(caida);
			gestion.setUrlSelladoList(nombres, ordenes, activas);
		}
		// Custodia still archives without a custodia stamp; the stamp is left pending.
		assertResultado("Success", "Archive", respuesta);
		doc = documento(codigo);
		assertNull(sello(ultimoFirmante(doc), TipoSello.CUSTODIA));
		DocumentoListadoData lista = custodiaInterna.getListaDocumentosConSellosPendientes();
		DocumentoData pendiente = null;
		for (int i = 0; i < lista.getNumeroFilas(); i++) {
			if (((DocumentoData) lista.getData(i)).getId() == doc.getId()) {
				pendiente = (DocumentoData) lista.getData(i);
			}
		}
		assertNotNull(pendiente);
		custodiaInterna.generarSellosPendientes(pendiente);
		assertSelloDeLaTsa(sello(ultimoFirmante(doc), TipoSello.CUSTODIA), doc);
		lista = custodiaInterna.getListaDocumentosConSellosPendientes();
		// Once the stamp is generated, the document is no longer listed as pending.
		for (int i = 0; i < lista.getNumeroFilas(); i++) {
			assertFalse(((DocumentoData) lista.getData(i)).getId() == doc.getId());
		}
	}

	/**
	 * Una sola firma donde la jerarquia exige dos niveles: se custodia sin archivar; con los dos
	 * niveles se vuelve a custodiar y se archiva, y ya no se admite otra vez. Un firmante revocado
	 * no se custodia.
	 */
	@Test
	public void jerarquiaIncompletaDocumentoArchivadoYFirmanteRevocado() throws Exception {
		String codigo = codigo("INC");
		byte[] unaFirma = DocumentosFirmados.firmarPdf(DocumentosFirmados.pdf(codigo), pki.valido, null);
		// One signature where two levels are required: kept in safekeeping, not archived.
		assertResultado("Success", "Safekeeping", custodia.custodiarPDFFirmado_v2(peticion("i.pdf", codigo, unaFirma)));
		// Not archived, so no stamping date is set.
		assertNull(documento(codigo).getFechaSellado());
		// La firma del nivel 2 queda sin firmante
		assertEquals(0, ultimoFirmante(documento(codigo)).getId());

		byte[] dosFirmas = DocumentosFirmados.firmarPdf(unaFirma, pki.valido, null);
		assertResultado("Success", "Archive", custodia.custodiarPDFFirmado_v2(peticion("i.pdf", codigo, dosFirmas)));
		// A second request for a document that is already archived is refused.
		assertResultado("RequesterError", "ERROR_DOCUMENTO_ARCHIVADO", custodia.custodiarPDFFirmado_v2(peticion("i.pdf", codigo, dosFirmas)));

		codigo = codigo("REV");
		// The inner level-1 signature uses the revoked certificate; the outer one uses the valid
		// certificate.
		byte[] revocado = DocumentosFirmados.firmarPdf(DocumentosFirmados.firmarPdf(DocumentosFirmados.pdf(codigo), pki.revocado, null), pki.valido, null);
		assertResultado("RequesterError", "CERTIFICADO_NO_VALIDO", custodia.custodiarPDFFirmado_v2(peticion("r.pdf", codigo, revocado)));
		// Queda el documento con la custodia que no cumple, sin fichero
		assertTrue(BitCadena.esCadenaVacia(documento(codigo).getRutaFichero()));
	}

	/**
	 * Un PDF firmado en los dos niveles con el API de firma del proyecto (FirefoxSigner sobre un
	 * perfil NSS con el certificado valido de la PKI), la segunda firma con el sello de la TSA del
	 * servidor, se custodia y se archiva. El S/MIME (.slc) que escribe la ventana de firma con ese
	 * API se archiva como SMIME en una jerarqu&iacute;a de un nivel.
	 */
	@Test
	public void pdfYSmimeFirmadosConElApiDeFirmaSeArchivan() throws Exception {
		SigningProfile perfil = SigningProfile.create(carpeta.getRoot());
		try {
			SigningProfile.addSigner(carpeta.getRoot(), "Valido", pki.valido);
			// Set before CAIBSigner is created. The second signature's stamp comes from the
			// server's TSA.
			System.setProperty("es.bralera.signatura.timestamp.url", documentos.urlSello);
			CAIBSigner api = new CAIBSigner();
			FirefoxSigner firefox = new FirefoxSigner(api.getSignaturaProperties().getProviderConfig("firefox"), "Perfil de prueba", api);
			InternalParsedCertificateInterface certificado = firefox.getParsedCertificates()[0];
			String codigo = codigo("API");
			ByteArrayOutputStream una = new ByteArrayOutputStream();
			firefox.signPDF(new ByteArrayInputStream(DocumentosFirmados.pdf(codigo)), una, certificado, "", "application/pdf",
					false, false, true, null, AbstractSigner.PDF_SIGN_POSITION_NONE, false);
			ByteArrayOutputStream dos = new ByteArrayOutputStream();
			firefox.signPDF(new ByteArrayInputStream(una.toByteArray()), dos, certificado, "", "application/pdf",
					false, true, false, null, AbstractSigner.PDF_SIGN_POSITION_NONE, true);

			assertResultado("Success", "Archive", custodia.custodiarPDFFirmado_v2(peticion("api.pdf", codigo, dos.toByteArray())));
			DocumentoData doc = documento(codigo);
			FirmanteData ultimo = ultimoFirmante(doc);
			assertEquals(Arrays.asList("FIRMANTE", "CUSTODIA"), tiposSellos(ultimo));
			// This stamp came with the client signature, and it still validates against the
			// server's TSA.
			assertSelloDeLaTsa(sello(ultimo, TipoSello.FIRMANTE), doc);

			// Como SignaturaFrameSign: sign y generateSMIME del fichero
			File fichero = carpeta.newFile("acta.txt");
			Files.write(fichero.toPath(), "Acta\r\nfirmada con el API\n".getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream slc = new ByteArrayOutputStream();
			api.generateSMIME(new FileInputStream(fichero), api.sign(fichero.getPath(), "Valido", "", "text/plain"), slc);
			String tipo = "SLC" + System.nanoTime();
			// A new document type with a one-level hierarchy for "Valido", so the single .slc
			// signature is enough to archive.
			PeticionCustodia.jerarquiaFirmas(gestion, aplicacion.politica(gestion, aplicacion.tipoDocumento(gestion, tipo), false, 0, 0), 1, "Valido");
			assertResultado("Success", "Archive", custodia.custodiarDocumentoSMIME_v2(
					aplicacion.peticion("acta.txt.slc", codigo("SLC"), tipo, slc.toByteArray()).getBytes(StandardCharsets.UTF_8)));
		} finally {
			// The NSS profile is stopped even if signing or custody fails.
			perfil.stop();
		}
	}
}
