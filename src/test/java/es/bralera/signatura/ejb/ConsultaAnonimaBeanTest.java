/*
 * Sets up one application, document type and custody policy in a database directory of its own,
 * then checks what ConsultaAnonimaBean returns for a reservation hash. custodiado stores a
 * document's bytes in the repository and writes its document and custody rows. reserva creates the
 * reservation whose hash the queries take. Both helpers rely on the static ids that the
 * @BeforeClass method fills in first. The one test covers a signed document with its signer and
 * seal, an unsigned version-0 document, and a hash with no reservation.
 */
package es.bralera.signatura.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.bralera.signatura.custodia.UnidadDisco;
import es.bralera.signatura.dao.AplicacionDAO;
import es.bralera.signatura.dao.CustodiaDAO;
import es.bralera.signatura.dao.DocumentoDAO;
import es.bralera.signatura.dao.FirmaDAO;
import es.bralera.signatura.dao.FirmanteDAO;
import es.bralera.signatura.dao.JerarquiaFirmasDAO;
import es.bralera.signatura.dao.PoliticaCustodiaDAO;
import es.bralera.signatura.dao.ReservaDAO;
import es.bralera.signatura.dao.SelloDAO;
import es.bralera.signatura.dao.TipoDocumentoDAO;
import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.CustodiaData;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.data.PoliticaCustodiaData;
import es.bralera.signatura.data.ReservaData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.TipoDocumentoData;
import es.bralera.signatura.data.ViewCustodiaData;
import es.bralera.signatura.dominio.EstadoJerarquia;
import es.bralera.signatura.dominio.TipoSello;
import es.bralera.signatura.error.ReservaNotFoundException;
import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.resultado.ResultadoVerificacionJerarquiaFirmas;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * La consulta an&oacute;nima de una custodia por el hash de su reserva, como la piden las
 * p&aacute;ginas p&uacute;blicas: datos de la custodia, documento y sellos guardados en el
 * repositorio.
 */
public class ConsultaAnonimaBeanTest {

	/**
	 * Ids written once by the setup and read by every helper; custodiado and reserva link their
	 * rows to them.
	 */
	private static int idApl;
	private static int idTdo;
	private static int idPcu;

	@BeforeClass
	public static void baseDatosPropia() throws Exception {
		// The property is set before the first DAO call below. The temporary directory gives each
		// run a new database location.
		File dir = Files.createTempDirectory("consulta-h2").toFile();
		System.setProperty("oracle.h2.dir", dir.getPath());
		AplicacionData apl = new AplicacionData();
		apl.setNombre("anonima");
		apl.setLogin("anonima");
		idApl = AplicacionDAO.getDAO().insAplicacion(apl);
		TipoDocumentoData tdo = new TipoDocumentoData();
		tdo.setNombre("Expediente");
		tdo.setCodigoExterno("EXP");
		tdo.setIdAplicacion(idApl);
		idTdo = TipoDocumentoDAO.getDAO().insTipoDocumento(tdo);
		PoliticaCustodiaData pcu = new PoliticaCustodiaData();
		pcu.setIdAplicacion(idApl);
		pcu.setIdTipoDocumento(idTdo);
		// The policy ties the application to the document type; documents, custody rows,
		// hierarchies and signatures all refer to this id.
		idPcu = PoliticaCustodiaDAO.getDAO().insPoliticaCustodia(pcu);
	}

	/** Un documento guardado en el repositorio y custodiado correctamente con esa versi&oacute;n. */
	private static DocumentoData custodiado(String codigoExterno, int version, byte[] bytes) throws Exception {
		DocumentoData doc = new DocumentoData();
		doc.setIdAplicacion(idApl);
		doc.setIdTitpoDocumento(idTdo);
		doc.setIdPoliticaCustodia(idPcu);
		doc.setNombreAplicacion("anonima");
		doc.setNombreTipoDocumento("Expediente");
		doc.setNombre(codigoExterno + ".pdf");
		doc.setCodigoExterno(codigoExterno);
		// Version 0 means unsigned: firmado is false and the class is SIN_FIRMAR; any other
		// version gives PDF_FIRMADO.
		doc.setFirmado(version != 0);
		doc.setClase((version != 0) ? DocumentoData.PDF_FIRMADO : DocumentoData.SIN_FIRMAR);
		doc.setFechaCreacion(new Timestamp(System.currentTimeMillis()));
		doc.setVersionJerarquiaFirmas(version);
		doc.setBytes(bytes);
		// The bytes go to the repository first; the id returned by the insert is then set on doc
		// so firmantes and seals can point at it.
		UnidadDisco.almacenarDocumento(doc);
		doc.setId(DocumentoDAO.getDAO().insDocumento(doc));

		CustodiaData cus = new CustodiaData();
		cus.setIdDocumento(doc.getId());
		cus.setIdPoliticaCustodia(idPcu);
		cus.setVersionJerarquiaFirmas(version);
		// The custody date is taken from the creation date, so both carry the same instant.
		cus.setFechaCustodia(doc.getFechaCreacion());
		ResultadoCustodia resultado = new ResultadoCustodia();
		// Signed versions record a valid hierarchy verification; version 0 is instead marked
		// custodied directly. The test expects getCustodiaOK true in both cases, and
		// getJerarquiaVerificada false only for version 0.
		if (version != 0) {
			ResultadoVerificacionJerarquiaFirmas rvj = new ResultadoVerificacionJerarquiaFirmas();
			rvj.setValida(true);
			resultado.setResultadoVerificacionJerarquiaFirmas(rvj);
		} else {
			resultado.setCustodiado(true);
		}
		cus.setResultadoCustodia(resultado);
		CustodiaDAO.getDAO().insCustodia(cus);
		return doc;
	}

	/**
	 * Returns the hash generated for the application and external code; the bean's queries look up
	 * by this hash, not by the code.
	 */
	private static String reserva(String codigoExterno) throws Exception {
		ReservaData res = new ReservaData();
		res.setCodApl(idApl);
		res.setCodExt(codigoExterno);
		return ReservaDAO.getDAO().insReserva(res);
	}

	@Test
	public void custodiaDocumentoYSellosPorElHashDeLaReserva() throws Exception {
		// The millisecond suffix keeps external codes distinct between documents made in different
		// runs.
		String sufijo = String.valueOf(System.currentTimeMillis());

		// Documento firmado: jerarquia activa v1 con una firma, firmada y sellada
		JerarquiaFirmasData jfi = new JerarquiaFirmasData();
		jfi.setIdPoliticaCustodia(idPcu);
		jfi.setEstado(EstadoJerarquia.ACTIVA);
		// The insert returns the hierarchy version, which the signature, document and custody rows
		// all reuse.
		int version = JerarquiaFirmasDAO.getDAO().insJerarquiaFirmas(jfi);
		FirmaData fir = new FirmaData();
		fir.setIdPoliticaCustodia(idPcu);
		fir.setVersionJerarquiaFirmas(version);
		// Level 1, order 1: the hierarchy holds a single signature, so the one firmante completes
		// it.
		fir.setNivel(1);
		fir.setOrden(1);
		int idFir = FirmaDAO.getDAO().insFirma(fir);
		byte[] pdf = "%PDF-1.4 firmado".getBytes();
		DocumentoData firmado = custodiado("FIR-" + sufijo, version, pdf);
		FirmanteData fim = new FirmanteData();
		fim.setIdDocumento(firmado.getId());
		fim.setIdFirma(idFir);
		fim.setNombre("CN=Firmante");
		fim.setDigest(new byte[] {1, 2});
		int idFim = FirmanteDAO.getDAO().insFirmante(fim);
		SelloData sel = new SelloData();
		sel.setIdFirmante(idFim);
		sel.setFechaSellado(new Timestamp(System.currentTimeMillis()));
		sel.setTipo(TipoSello.FIRMANTE.getCodigoLOV());
		sel.setMessageDigest(new byte[] {3});
		sel.setSignaturaDigest(new byte[] {4});
		sel.setEncoded(new byte[] {48, 3, 2, 1, 7});
		// The seal is stored in the repository under the signed document before its row is
		// inserted; consultarSelloPorId later reads its encoded bytes back.
		UnidadDisco.almacenarSello(firmado, sel);
		int idSel = SelloDAO.getDAO().insSello(sel);
		String hashFirmado = reserva(firmado.getCodigoExterno());

		ConsultaAnonimaBean consulta = new ConsultaAnonimaBean();
		ViewCustodiaData vcd = consulta.consultarCustodiaPorHash(hashFirmado);
		assertEquals(firmado.getId(), vcd.getDocumento().getId());
		assertEquals(hashFirmado, vcd.getReserva().getHash());
		assertEquals(idPcu, vcd.getPolitica().getId());
		assertEquals(version, vcd.getVersion());
		assertTrue(vcd.getCustodiaOK());
		assertTrue(vcd.getJerarquiaVerificada());
		assertTrue(vcd.getJerarquiaValida());
		// getFirmantes holds one list per level; index 0 is level 1, the only level here.
		assertEquals(idFim, ((FirmanteData) vcd.getFirmantes()[0].getData(0)).getId());
		assertEquals(idSel, ((SelloData) vcd.getSellos().getData(0)).getId());

		DocumentoData doc = consulta.consultarDocumentoPorURL(hashFirmado);
		assertEquals(DocumentoData.PDF_FIRMADO, doc.getClase());
		assertArrayEquals(pdf, doc.getBytes());
		// Looking up the seal by the signed document's hash and the id as text returns the stored
		// encoded bytes.
		assertArrayEquals(sel.getEncoded(), consulta.consultarSelloPorId(hashFirmado, String.valueOf(idSel)).getEncoded());

		// Documento sin firmar (version 0): custodia correcta sin jerarquia, y los sellos de otro
		// documento no se dan por su hash
		byte[] datos = "sin firmar".getBytes();
		String hashSinFirmar = reserva(custodiado("SIN-" + sufijo, 0, datos).getCodigoExterno());
		vcd = consulta.consultarCustodiaPorHash(hashSinFirmar);
		assertEquals(0, vcd.getVersion());
		assertTrue(vcd.getCustodiaOK());
		assertFalse(vcd.getJerarquiaVerificada());
		assertArrayEquals(datos, consulta.consultarDocumentoPorURL(hashSinFirmar).getBytes());
		// The seal belongs to the signed document, so asking for it with the unsigned document's
		// hash yields null.
		assertNull(consulta.consultarSelloPorId(hashSinFirmar, String.valueOf(idSel)));

		// Un hash sin reserva
		try {
			// No reservation has this hash; fail() is reached only if no exception is thrown.
			consulta.consultarCustodiaPorHash("no-existe");
			fail();
		} catch (ReservaNotFoundException e) {
			// The exception message carries the hash that was asked for.
			assertTrue(e.getMessage().contains("no-existe"));
		}
	}
}
