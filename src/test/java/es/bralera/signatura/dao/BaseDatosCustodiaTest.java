/*
 * Exercises the custody DAOs against an H2 database in a temporary directory. Each group of rows
 * is written through the DAO singletons and read back through the lookup and listing queries.
 * Small builders create applications, document types, policies, signatures, documents and custody
 * records with the fields those queries need, and return the generated ids. All tests in the class
 * share one database, so each uses its own application name and, where other tests' rows could
 * appear, checks listings by containment. Dates come from the current clock moved back by whole
 * days.
 */
package es.bralera.signatura.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.data.AfirmaSocketRFC3161UrlSelladoData;
import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.CampoData;
import es.bralera.signatura.data.CustodiaData;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.DocumentoFiltroData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.FirmanteListadoData;
import es.bralera.signatura.data.HTTPUnauthenticatedRFC3161UrlSelladoData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.data.JerarquiaFirmasFiltroData;
import es.bralera.signatura.data.JerarquiaFirmasListadoData;
import es.bralera.signatura.data.ListadoData;
import es.bralera.signatura.data.LogAdministracionData;
import es.bralera.signatura.data.LogAdministracionFiltroData;
import es.bralera.signatura.data.LogDocumentoData;
import es.bralera.signatura.data.LogDocumentoFiltroData;
import es.bralera.signatura.data.LogDocumentoListadoData;
import es.bralera.signatura.data.PoliticaCustodiaData;
import es.bralera.signatura.data.PoliticaCustodiaListadoData;
import es.bralera.signatura.data.ReglaData;
import es.bralera.signatura.data.ReservaData;
import es.bralera.signatura.data.ResultadoFirmaData;
import es.bralera.signatura.data.ResultadoFirmaListadoData;
import es.bralera.signatura.data.ResultadoReglaData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.TipoDocumentoData;
import es.bralera.signatura.data.TipoDocumentoListadoData;
import es.bralera.signatura.data.UbicacionData;
import es.bralera.signatura.data.UrlSelladoData;
import es.bralera.signatura.data.UrlSelladoListadoData;
import es.bralera.signatura.dominio.Accion;
import es.bralera.signatura.dominio.Elemento;
import es.bralera.signatura.dominio.EstadoJerarquia;
import es.bralera.signatura.dominio.Operacion;
import es.bralera.signatura.dominio.TipoSello;
import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.resultado.ResultadoVerificacionJerarquiaFirmas;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Los DAO de la custodia sobre el sustituto del driver de Oracle (H2 en modo Oracle): cada grupo de
 * datos se graba y se vuelve a leer como lo hacen los EJB, con las consultas (+), DECODE y las
 * custodias reconstruidas.
 */
public class BaseDatosCustodiaTest {

	/**
	 * One day is 24 * 3600 * 1000 = 86,400,000 ms. The long literal keeps products such as 400 *
	 * DIA, which is 34,560,000,000, from overflowing int.
	 */
	private static final long DIA = 24L * 3600 * 1000;

	@BeforeClass
	public static void baseDatosPropia() throws Exception {
		// Each run of the class gets a new empty directory, set as a system property before the
		// first DAO call of any test, so the schema starts from its initial rows.
		File dir = Files.createTempDirectory("custodia-h2").toFile();
		System.setProperty("oracle.h2.dir", dir.getPath());
	}

	/**
	 * Returns a timestamp that many milliseconds before now; hace(2 * DIA) is two days ago and
	 * hace(0) is now.
	 */
	private static Timestamp hace(long milis) {
		return new Timestamp(System.currentTimeMillis() - milis);
	}

	/**
	 * The name serves as both name and login, so getAplicacionByLogin finds the application by it;
	 * the insert returns the generated id.
	 */
	private static int aplicacion(String nombre) throws Exception {
		AplicacionData apl = new AplicacionData();
		apl.setNombre(nombre);
		apl.setLogin(nombre);
		apl.setPassword("secreto");
		apl.setUrl("http://localhost/" + nombre);
		return AplicacionDAO.getDAO().insAplicacion(apl);
	}

	private static int tipoDocumento(int idApl, String codigoExterno) throws Exception {
		TipoDocumentoData tdo = new TipoDocumentoData();
		tdo.setNombre("Tipo " + codigoExterno);
		tdo.setCodigoExterno(codigoExterno);
		tdo.setIdAplicacion(idApl);
		tdo.setDescripcion("Descripcion " + codigoExterno);
		return TipoDocumentoDAO.getDAO().insTipoDocumento(tdo);
	}

	/**
	 * A period of 0 turns that period off. The deletion test's dates treat the periods as days.
	 * Every policy allows unsigned custody.
	 */
	private static int politica(int idApl, int idTdo, int periodoCaducidad, int periodoPurgado) throws Exception {
		PoliticaCustodiaData pcu = new PoliticaCustodiaData();
		pcu.setIdAplicacion(idApl);
		pcu.setIdTipoDocumento(idTdo);
		pcu.setPeriodoCaducidad(periodoCaducidad);
		pcu.setPeriodoPurgado(periodoPurgado);
		pcu.setCustodiarSinFirma(true);
		return PoliticaCustodiaDAO.getDAO().insPoliticaCustodia(pcu);
	}

	/**
	 * Level 1 signatures are marked as needing a seal and higher levels are not. insFirma's return
	 * value is ignored, and callers read the id from the returned object.
	 */
	private static FirmaData firma(int idPcu, int version, int nivel, int orden) throws Exception {
		FirmaData fir = new FirmaData();
		fir.setIdPoliticaCustodia(idPcu);
		fir.setVersionJerarquiaFirmas(version);
		fir.setNivel(nivel);
		fir.setOrden(orden);
		fir.setSelloObligatorio(nivel == 1);
		FirmaDAO.getDAO().insFirma(fir);
		return fir;
	}

	/**
	 * The class follows the signed flag: PDF_FIRMADO for signed and SIN_FIRMAR otherwise. The
	 * generated id is stored back on the object so custody, signer and log rows can point at it.
	 */
	private static DocumentoData documento(int idApl, int idTdo, int idPcu, String codigoExterno, boolean firmado,
			Timestamp creacion, Timestamp purgado) throws Exception {
		DocumentoData doc = new DocumentoData();
		doc.setIdAplicacion(idApl);
		doc.setIdTitpoDocumento(idTdo);
		doc.setIdPoliticaCustodia(idPcu);
		doc.setNombre(codigoExterno + ".pdf");
		doc.setCodigoExterno(codigoExterno);
		doc.setFirmado(firmado);
		doc.setClase(firmado ? DocumentoData.PDF_FIRMADO : DocumentoData.SIN_FIRMAR);
		doc.setFechaCreacion(creacion);
		doc.setFechaPurgado(purgado);
		doc.setRutaFichero("repositorio/" + codigoExterno);
		doc.setId(DocumentoDAO.getDAO().insDocumento(doc));
		return doc;
	}

	/** Una custodia como la guarda CustodiaInternaBean: firmada con jerarquia o sin firmar. */
	private static CustodiaData custodia(DocumentoData doc, int idPcu, int version, Timestamp fecha, boolean valida,
			boolean completa) throws Exception {
		CustodiaData cus = new CustodiaData();
		cus.setIdDocumento(doc.getId());
		cus.setIdPoliticaCustodia(idPcu);
		cus.setVersionJerarquiaFirmas(version);
		cus.setFechaCustodia(fecha);
		ResultadoCustodia resultado = new ResultadoCustodia();
		// Version 0 means there is no signature hierarchy, so only the custodied flag is stored.
		// With a version, the valid and complete flags go into a hierarchy verification result
		// instead.
		if (version != 0) {
			ResultadoVerificacionJerarquiaFirmas rvj = new ResultadoVerificacionJerarquiaFirmas();
			rvj.setValida(valida);
			rvj.setCompleta(completa);
			resultado.setResultadoVerificacionJerarquiaFirmas(rvj);
		} else {
			resultado.setCustodiado(valida);
		}
		cus.setResultadoCustodia(resultado);
		// The generated id is stored back so that result rows can reference this custody.
		cus.setId(CustodiaDAO.getDAO().insCustodia(cus));
		return cus;
	}

	/**
	 * Calls getId by reflection, so one helper serves a listing of any data type with a public
	 * getId. An int getter comes back boxed, hence the Integer cast; rows keep the order the query
	 * gave.
	 */
	private static List<Integer> ids(ListadoData listado) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < listado.getNumeroFilas(); i++) {
			Object o = listado.getData(i);
			ids.add((Integer) o.getClass().getMethod("getId").invoke(o));
		}
		return ids;
	}

	@Test
	public void aplicacionTiposPoliticasYJerarquiaDeFirmas() throws Exception {
		int idApl = aplicacion("gestion");
		AplicacionData apl = AplicacionDAO.getDAO().getAplicacionByLogin("gestion");
		assertEquals(idApl, apl.getId());
		assertEquals("http://localhost/gestion", apl.getUrl());

		int idFactura = tipoDocumento(idApl, "FACTURA");
		int idContrato = tipoDocumento(idApl, "CONTRATO");
		int idInforme = tipoDocumento(idApl, "INFORME");
		// Un tipo de una aplicacion que no existe sale en el listado general (join (+))
		int idHuerfano = tipoDocumento(999999, "HUERFANO");
		// A type is found by its external code together with its application; the read row also
		// carries the application's name joined from its table.
		TipoDocumentoData tdo = TipoDocumentoDAO.getDAO().getTipoDocumentoByCodigoExternoAplicacion("CONTRATO", idApl);
		assertEquals(idContrato, tdo.getId());
		assertEquals("gestion", tdo.getNombreAplicacion());
		assertEquals("Descripcion CONTRATO", tdo.getDescripcion());
		// The same code under another application id finds nothing and returns null.
		assertNull(TipoDocumentoDAO.getDAO().getTipoDocumentoByCodigoExternoAplicacion("CONTRATO", idApl + 1));
		// The check uses containsAll and not equality, because the listing also holds types from
		// the other tests.
		assertTrue(ids(TipoDocumentoDAO.getDAO().getListaTiposDocumento()).containsAll(
				List.of(idFactura, idContrato, idInforme, idHuerfano)));

		int idPcu = politica(idApl, idFactura, 0, 0);
		// Only FACTURA and CONTRATO get policies, which leaves INFORME as the single type of this
		// application without one.
		int idPcuSinJerarquia = politica(idApl, idContrato, 0, 0);
		// Tipos de la aplicacion que aun no tienen politica
		TipoDocumentoListadoData sinPolitica = TipoDocumentoDAO.getDAO().getListaTiposDocumentoNoAplicacion(idApl);
		// HUERFANO belongs to no real application, so the listing for this application is exactly
		// INFORME.
		assertEquals(List.of(idInforme), ids(sinPolitica));
		TipoDocumentoDAO.getDAO().delTipoDocumento(idHuerfano);
		assertFalse(ids(TipoDocumentoDAO.getDAO().getListaTiposDocumento()).contains(idHuerfano));

		// Dos versiones de la jerarquia: la 1 activa con dos niveles, la 2 iniciada
		JerarquiaFirmasData jfi = new JerarquiaFirmasData();
		// The same object is inserted twice for the same policy.
		jfi.setIdPoliticaCustodia(idPcu);
		jfi.setEstado(EstadoJerarquia.INICIADA);
		// The two inserts for one policy yield versions 1 and 2 in turn.
		assertEquals(1, JerarquiaFirmasDAO.getDAO().insJerarquiaFirmas(jfi));
		assertEquals(2, JerarquiaFirmasDAO.getDAO().insJerarquiaFirmas(jfi));
		// The update picks the row by policy and version, so version 1 is set before the row is
		// switched to active with a start date.
		jfi.setVersionJerarquia(1);
		jfi.setEstado(EstadoJerarquia.ACTIVA);
		jfi.setFechaInicio(hace(0));
		JerarquiaFirmasDAO.getDAO().setJerarquiaFirmas(jfi);
		FirmaData fir1 = firma(idPcu, 1, 1, 1);
		FirmaData fir2 = firma(idPcu, 1, 1, 2);
		FirmaData fir3 = firma(idPcu, 1, 2, 1);
		ReglaData reg = new ReglaData();
		reg.setIdFirma(fir2.getId());
		reg.setCampo(new CampoData("O", "2.5.4.10", UbicacionData.subject));
		reg.setValor("Empresa");
		ReglaDAO.getDAO().insRegla(reg);

		String activa = EstadoJerarquia.ACTIVA.getCodigoLOV();
		// The latest version in a given state is 1 for active and 2 for started, and 0 for a
		// policy with no hierarchy rows at all.
		assertEquals(1, JerarquiaFirmasDAO.getDAO().getUltimaVersionJerarquiaFirmasEstado(idPcu, activa));
		assertEquals(2, JerarquiaFirmasDAO.getDAO().getUltimaVersionJerarquiaFirmasEstado(idPcu, EstadoJerarquia.INICIADA.getCodigoLOV()));
		assertEquals(0, JerarquiaFirmasDAO.getDAO().getUltimaVersionJerarquiaFirmasEstado(idPcuSinJerarquia, activa));

		JerarquiaFirmasFiltroData filtro = new JerarquiaFirmasFiltroData();
		filtro.setIdPoliticaCustodia(new Integer(idPcu));
		filtro.setVersionJerarquia(new Integer(1));
		// With signatures recovered, the hierarchy comes back with its signatures grouped by level
		// and each signature's rules attached.
		filtro.setRecuperarFirmas(true);
		JerarquiaFirmasData leida = (JerarquiaFirmasData) JerarquiaFirmasDAO.getDAO().getListaJerarquiasFirmasFiltro(filtro).getData(0);
		assertEquals(EstadoJerarquia.ACTIVA, leida.getEstado());
		assertEquals("Tipo FACTURA", leida.getNombreTipoDocumento());
		// Level 1 holds orders 1 and 2 and level 2 holds order 1, so the maximum level is 2 and
		// level 1's maximum order is 2; signatures come back in order.
		assertEquals(2, leida.getNivelMaximo());
		assertEquals(2, leida.getOrdenMaximoNivel(1));
		assertEquals(List.of(fir1.getId(), fir2.getId()), ids(leida.getFirmas(1)));
		assertEquals(List.of(fir3.getId()), ids(leida.getFirmas(2)));
		// The rule was attached to fir2, the second signature of level 1, so the first signature
		// has no rules.
		FirmaData conRegla = (FirmaData) leida.getFirmas(1).getData(1);
		assertTrue(((FirmaData) leida.getFirmas(1).getData(0)).isSelloObligatorio());
		assertEquals(0, ((FirmaData) leida.getFirmas(1).getData(0)).getReglas().getNumeroFilas());
		ReglaData reglaLeida = (ReglaData) conRegla.getReglas().getData(0);
		assertEquals("Empresa", reglaLeida.getValor());
		assertEquals("2.5.4.10", reglaLeida.getCampo().getOid());

		// Sin recuperar firmas, filtrando por estado, y todas las versiones de la politica
		JerarquiaFirmasFiltroData porEstado = new JerarquiaFirmasFiltroData();
		porEstado.setIdPoliticaCustodia(new Integer(idPcu));
		porEstado.setEstado(EstadoJerarquia.INICIADA.getCodigoLOV());
		JerarquiaFirmasListadoData iniciadas = JerarquiaFirmasDAO.getDAO().getListaJerarquiasFirmasFiltro(porEstado);
		// Filtering by state returns only version 2, which has no signatures, so its maximum level
		// reads 0.
		assertEquals(1, iniciadas.getNumeroFilas());
		assertEquals(2, ((JerarquiaFirmasData) iniciadas.getData(0)).getVersionJerarquia());
		assertEquals(0, ((JerarquiaFirmasData) iniciadas.getData(0)).getNivelMaximo());

		// Politicas de la aplicacion con su ultima version: la que no tiene jerarquia sale con 0 (join (+))
		PoliticaCustodiaListadoData politicas = PoliticaCustodiaDAO.getDAO().getListadoPoliticasCusotidaAplicacion(idApl);
		assertEquals(2, politicas.getNumeroFilas());
		for (int i = 0; i < politicas.getNumeroFilas(); i++) {
			PoliticaCustodiaData pcu = (PoliticaCustodiaData) politicas.getData(i);
			// FACTURA's policy reports its latest version in any state, which is 2 here; the
			// CONTRATO policy with no hierarchy still appears and reports 0.
			assertEquals(pcu.getId() == idPcu ? 2 : 0, pcu.getUltimaVersionJerarquiaFirmas());
			assertEquals("gestion", pcu.getNombreAplicacion());
		}

		// After version 2 is deleted, a filter by policy alone finds a single version.
		JerarquiaFirmasDAO.getDAO().delJerarquiaFirmas(idPcu, 2);
		JerarquiaFirmasFiltroData todas = new JerarquiaFirmasFiltroData();
		todas.setIdPoliticaCustodia(new Integer(idPcu));
		assertEquals(1, JerarquiaFirmasDAO.getDAO().getListaJerarquiasFirmasFiltro(todas).getNumeroFilas());
	}

	@Test
	public void documentoConCustodiaFirmantesYSellos() throws Exception {
		int idApl = aplicacion("custodia");
		int idTdo = tipoDocumento(idApl, "ACTA");
		int idPcu = politica(idApl, idTdo, 0, 0);
		FirmaData fir1 = firma(idPcu, 1, 1, 1);
		FirmaData fir2 = firma(idPcu, 1, 2, 1);
		ReglaData reg = new ReglaData();
		reg.setIdFirma(fir1.getId());
		reg.setCampo(new CampoData("CN", "2.5.4.3", UbicacionData.subject));
		reg.setValor("Firmante");
		ReglaDAO.getDAO().insRegla(reg);

		DocumentoData doc = documento(idApl, idTdo, idPcu, "ACTA-1", true, hace(2 * DIA), null);
		// Before any custody there is no latest custody for version 1, and the document's custody
		// hierarchy version reads 0.
		assertNull(CustodiaDAO.getDAO().getUltimaCustodiaDocumento(doc.getId(), 1));
		assertEquals(0, JerarquiaFirmasDAO.getDAO().getVersionJerarquiaFirmasCustodiaDocumento(doc.getId()));

		// Custodia archivada: la firma del nivel 1 cumple y tiene firmante con sellos, la del nivel 2 no
		CustodiaData archivada = custodia(doc, idPcu, 1, hace(3600 * 1000), true, true);
		// The signer row ties the document to fir1; its id is what the level 1 result must report
		// later.
		FirmanteData fim = new FirmanteData();
		fim.setIdDocumento(doc.getId());
		fim.setIdFirma(fir1.getId());
		fim.setNumeroSerie("4660");
		fim.setNombre("CN=Firmante, O=Empresa");
		fim.setDigest(new byte[] {1, 2, 3});
		fim.setId(FirmanteDAO.getDAO().insFirmante(fim));
		byte[] digestSello = {9, 8, 7};
		// One seal of each type is stored on the same signer, told apart by message digest. Only
		// the FIRMANTE one, with digest {9, 8, 7}, should appear on the signature read back.
		for (TipoSello tipo : new TipoSello[] {TipoSello.FIRMANTE, TipoSello.CUSTODIA}) {
			SelloData sel = new SelloData();
			sel.setIdFirmante(fim.getId());
			sel.setFechaSellado(hace(3600 * 1000));
			sel.setMessageDigest(tipo == TipoSello.FIRMANTE ? digestSello : new byte[] {5});
			sel.setSignaturaDigest(new byte[] {6});
			sel.setAlgoritmo("1.3.14.3.2.26");
			sel.setUrl("http://localhost/tsa");
			sel.setTipo(tipo.getCodigoLOV());
			sel.setRutaFichero("repositorio/sello-" + tipo.getCodigoLOV());
			SelloDAO.getDAO().insSello(sel);
		}
		// Both signatures of the hierarchy get a result for this custody: fir1 meets its rules and
		// fir2 does not.
		for (FirmaData fir : new FirmaData[] {fir1, fir2}) {
			ResultadoFirmaData rfi = new ResultadoFirmaData();
			rfi.setIdCustodia(archivada.getId());
			rfi.setFirma(fir);
			rfi.setCumple(fir == fir1);
			ResultadoFirmaDAO.getDAO().insResultadoFirma(rfi);
		}
		ResultadoReglaData rre = new ResultadoReglaData();
		rre.setIdCustodia(archivada.getId());
		rre.setRegla(reg);
		rre.setCumple(true);
		ResultadoReglaDAO.getDAO().insResultadoRegla(rre);
		// Una custodia posterior que no cumple no es la ultima custodia del documento
		CustodiaData fallida = custodia(doc, idPcu, 1, hace(0), false, false);

		// A later custody that is invalid and incomplete exists, yet the latest custody for
		// version 1 is still the archived one.
		CustodiaData ultima = CustodiaDAO.getDAO().getUltimaCustodiaDocumento(doc.getId(), 1);
		assertEquals(archivada.getId(), ultima.getId());
		assertEquals(archivada.getFechaCustodia(), ultima.getFechaCustodia());
		// A valid and complete hierarchy result is read back as both custodied and archived.
		assertTrue(ultima.getResultadoCustodia().isCustodiado());
		assertTrue(ultima.getResultadoCustodia().isArchivado());
		// The result holds one listing per level, in level order.
		ResultadoFirmaListadoData[] niveles = ultima.getResultadoCustodia().getResultadoVerificacionJerarquiaFirmas().getResultadoFirmas();
		assertEquals(2, niveles.length);
		ResultadoFirmaData rfi1 = (ResultadoFirmaData) niveles[0].getData(0);
		assertTrue(rfi1.isCumple());
		// The signer's id, serial number, subject name and digest are joined into the level 1
		// result from the signer row.
		assertEquals(fim.getId(), rfi1.getIdFirmante());
		assertEquals(fir1.getId(), rfi1.getFirma().getId());
		assertEquals("4660", rfi1.getFirma().getNumeroSerieCertificado());
		assertEquals("CN=Firmante, O=Empresa", rfi1.getFirma().getSubjectNameCertificado());
		assertArrayEquals(new byte[] {1, 2, 3}, rfi1.getFirma().getDigest());
		// Solo los sellos de firmante, que son los que lleva la firma del documento
		assertEquals(1, rfi1.getFirma().getSellos().getNumeroFilas());
		assertArrayEquals(digestSello, ((SelloData) rfi1.getFirma().getSellos().getData(0)).getMessageDigest());
		ResultadoReglaData rreLeido = (ResultadoReglaData) rfi1.getResultadosReglas().getData(0);
		assertTrue(rreLeido.isCumple());
		assertEquals("Firmante", rreLeido.getRegla().getValor());
		ResultadoFirmaData rfi2 = (ResultadoFirmaData) niveles[1].getData(0);
		assertFalse(rfi2.isCumple());
		// No signer matched fir2, so the outer join leaves its signer id at 0 and its seal listing
		// empty.
		assertEquals(0, rfi2.getIdFirmante());
		assertEquals(2, rfi2.getFirma().getNivel());
		assertEquals(0, rfi2.getFirma().getSellos().getNumeroFilas());

		// El informe lee cada custodia tal como quedo
		ResultadoCustodia noCustodiada = CustodiaDAO.getDAO().getCustodiaDocumento(doc.getId(), fallida.getId()).getResultadoCustodia();
		// Read by its own id, the failed custody comes back neither custodied nor archived.
		assertFalse(noCustodiada.isCustodiado());
		assertFalse(noCustodiada.isArchivado());
		// The document's hierarchy version now reads 1 from its custodies, and nothing is stored
		// under version 2.
		assertEquals(1, JerarquiaFirmasDAO.getDAO().getVersionJerarquiaFirmasCustodiaDocumento(doc.getId()));
		assertNull(CustodiaDAO.getDAO().getUltimaCustodiaDocumento(doc.getId(), 2));

		// Documento sin firmar: custodiado sin jerarquia, nunca archivado
		DocumentoData sinFirma = documento(idApl, idTdo, idPcu, "ACTA-2", false, hace(0), null);
		custodia(sinFirma, idPcu, 0, hace(0), true, false);
		// With version 0 only the custodied flag was stored, so the read result has no hierarchy
		// verification and is never archived.
		CustodiaData leida = CustodiaDAO.getDAO().getUltimaCustodiaDocumento(sinFirma.getId(), 0);
		assertTrue(leida.getResultadoCustodia().isCustodiado());
		assertFalse(leida.getResultadoCustodia().isArchivado());
		assertNull(leida.getResultadoCustodia().getResultadoVerificacionJerarquiaFirmas());

		// Firmantes por nivel: la firma del nivel 2 sin firmante sale igual (join (+))
		FirmanteListadoData[] firmantes = FirmanteDAO.getDAO().getListadoFirmantesDocumentoJerarquia(doc.getId(), idPcu, 1);
		// Both level rows of hierarchy version 1 come back; the level 2 row has signer id 0 but
		// still carries fir2's id.
		assertEquals(2, firmantes.length);
		assertEquals(fim.getId(), ((FirmanteData) firmantes[0].getData(0)).getId());
		assertEquals(0, ((FirmanteData) firmantes[1].getData(0)).getId());
		assertEquals(fir2.getId(), ((FirmanteData) firmantes[1].getData(0)).getIdFirma());

		// Listado de documentos: el que no tiene custodia ni sellos sale igual (join (+))
		DocumentoData sinCustodia = documento(idApl, idTdo, idPcu, "ACTA-3", true, hace(0), null);
		// ACTA-3 is signed but has no custody, so its last custody date must come back null.
		DocumentoFiltroData filtro = new DocumentoFiltroData();
		// The filter on application name keeps the listing to this test's documents.
		filtro.setNombreAplicacion("custodia");
		DocumentoListadoData documentos = DocumentoDAO.getDAO().getListadoDocumentosFiltro(filtro);
		assertTrue(ids(documentos).containsAll(List.of(doc.getId(), sinFirma.getId(), sinCustodia.getId())));
		for (int i = 0; i < documentos.getNumeroFilas(); i++) {
			DocumentoData d = (DocumentoData) documentos.getData(i);
			if (d.getId() == doc.getId()) {
				// The last custody date is the archived custody's and not that of the later failed
				// one.
				assertEquals(archivada.getFechaCustodia(), d.getFechaUltimaCustodia());
			} else if (d.getId() == sinCustodia.getId()) {
				assertNull(d.getFechaUltimaCustodia());
			}
		}
	}

	@Test
	public void documentosAEliminarPorPeriodosDePurgadoYCaducidad() throws Exception {
		int idApl = aplicacion("caducidad");
		int idTdo = tipoDocumento(idApl, "EXPEDIENTE");
		// The three policies share one type: one expires after 10, one has no periods, and one
		// purges after 5.
		int caduca10 = politica(idApl, idTdo, 10, 0);
		int nunca = politica(idApl, idTdo, 0, 0);
		int purga5 = politica(idApl, idTdo, 0, 5);
		// Caducado: creado hace 20 dias con caducidad de 10
		DocumentoData caducado = documento(idApl, idTdo, caduca10, "E-1", false, hace(20 * DIA), null);
		// Periodos 0: nunca se elimina
		DocumentoData sinPeriodos = documento(idApl, idTdo, nunca, "E-2", false, hace(400 * DIA), hace(400 * DIA));
		// Purgado hace 10 dias con periodo de purgado de 5
		DocumentoData purgado = documento(idApl, idTdo, purga5, "E-3", false, hace(20 * DIA), hace(10 * DIA));
		// Purgado hace 2 dias: aun dentro del periodo
		DocumentoData reciente = documento(idApl, idTdo, purga5, "E-4", false, hace(20 * DIA), hace(2 * DIA));
		// No purgado
		DocumentoData noPurgado = documento(idApl, idTdo, purga5, "E-5", false, hace(20 * DIA), null);
		// Each document's custody row uses that document's own policy and is dated at its
		// creation.
		int[] politicas = {caduca10, nunca, purga5, purga5, purga5};
		DocumentoData[] docs = {caducado, sinPeriodos, purgado, reciente, noPurgado};
		for (int i = 0; i < docs.length; i++) {
			custodia(docs[i], politicas[i], 0, docs[i].getFechaCreacion(), true, false);
		}

		// The cutoff is now. caducado is 20 days old against an expiry of 10 and purgado was
		// purged 10 days ago against 5, so both are due. reciente is at 2 of 5 days, noPurgado has
		// no purge date, and sinPeriodos has zero periods, so none of those three is due.
		List<Integer> eliminar = ids(DocumentoDAO.getDAO().getListadoDocumentosEliminar(hace(0)));
		assertTrue(eliminar.contains(caducado.getId()));
		assertTrue(eliminar.contains(purgado.getId()));
		assertFalse(eliminar.contains(sinPeriodos.getId()));
		assertFalse(eliminar.contains(reciente.getId()));
		assertFalse(eliminar.contains(noPurgado.getId()));
	}

	@Test
	public void reservaYLogsDeDocumentosYAdministracion() throws Exception {
		int idApl = aplicacion("reserva");
		ReservaData res = new ReservaData();
		res.setCodApl(idApl);
		res.setCodExt("EXP-77");
		// La clave de la reserva la genera el DAO a partir del codigo externo
		String hash = ReservaDAO.getDAO().insReserva(res);
		// The hash finds the reservation, and the application id plus the code find the same hash.
		assertEquals("EXP-77", ReservaDAO.getDAO().getReserva(hash).getCodExt());
		assertEquals(hash, ReservaDAO.getDAO().getReserva(idApl, "EXP-77").getHash());

		int idTdo = tipoDocumento(idApl, "EXP");
		int idPcu = politica(idApl, idTdo, 0, 0);
		DocumentoData doc = documento(idApl, idTdo, idPcu, "EXP-77", false, hace(0), null);
		CustodiaData cus = custodia(doc, idPcu, 0, hace(0), true, false);
		// A successful custody log row points at both the document and its custody.
		LogDocumentoData custodiado = new LogDocumentoData(Accion.CUSTODIA);
		custodiado.setFecha(hace(1000));
		custodiado.setUsuario("reserva");
		custodiado.setIdDocumento(doc.getId());
		custodiado.setIdCustodia(cus.getId());
		custodiado.setCodigoExterno("EXP-77");
		LogDocumentoDAO.getDAO().insLogDocumento(custodiado);
		// Una consulta de un documento que no existe: sin documento ni custodia
		LogDocumentoData fallido = new LogDocumentoData(Accion.CONSULTA);
		fallido.setFecha(hace(0));
		fallido.setUsuario("reserva");
		fallido.setCodigoExterno("NO-EXISTE");
		fallido.setTipoError("DocumentoNotFoundException");
		fallido.setError("No se encuentra el documento");
		LogDocumentoDAO.getDAO().insLogDocumento(fallido);

		// An empty filter lists every document log, so only containment is checked.
		LogDocumentoListadoData todos = LogDocumentoDAO.getDAO().getListadoLogDocumentosFiltro(new LogDocumentoFiltroData());
		List<String> codigos = new ArrayList<String>();
		for (int i = 0; i < todos.getNumeroFilas(); i++) {
			codigos.add(((LogDocumentoData) todos.getData(i)).getCodigoExterno());
		}
		assertTrue(codigos.containsAll(List.of("EXP-77", "NO-EXISTE")));
		LogDocumentoFiltroData delDocumento = new LogDocumentoFiltroData();
		delDocumento.setIdDocumento(doc.getId());
		LogDocumentoData leido = (LogDocumentoData) LogDocumentoDAO.getDAO().getListadoLogDocumentosFiltro(delDocumento).getData(0);
		assertEquals(Accion.CUSTODIA, leido.getAccion());
		assertEquals(cus.getId(), leido.getIdCustodia());
		LogDocumentoFiltroData conError = new LogDocumentoFiltroData();
		// The filter selects rows with an error; the exact count of 1 expects the failed
		// consultation to be the only one.
		conError.setExito(Boolean.FALSE);
		LogDocumentoListadoData errores = LogDocumentoDAO.getDAO().getListadoLogDocumentosFiltro(conError);
		assertEquals(1, errores.getNumeroFilas());
		assertEquals("No se encuentra el documento", ((LogDocumentoData) errores.getData(0)).getError());

		// This is an administration log for inserting a sealing URL; its operation is compared by
		// list code after reading.
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_INSERT, Elemento.URL_SELLADO, "Alta de URL");
		lad.setFecha(hace(0));
		lad.setUsuario("admin");
		LogAdministracionDAO.getDAO().insLogAdministracion(lad);
		LogAdministracionFiltroData filtro = new LogAdministracionFiltroData();
		filtro.setUsuario("admin");
		LogAdministracionData ladLeido = (LogAdministracionData) LogAdministracionDAO.getDAO().getListadoLogAdministracionFiltro(filtro).getData(0);
		assertEquals(Operacion.OPERACION_INSERT.getCodigoLOV(), ladLeido.getOperacion().getCodigoLOV());
		assertEquals("Alta de URL", ladLeido.getDescripcion());
	}

	@Test
	public void urlsDeSelladoPorOrdenConSuTipo() throws Exception {
		UrlSelladoDAO dao = UrlSelladoDAO.getDAO();
		// La del esquema: el TSA del propio servidor
		UrlSelladoListadoData inicial = dao.getListaURLSellado();
		// Before any insert there is exactly one URL, and the DAO returns a subclass per URL kind,
		// so instanceof shows how each row was typed on reading.
		assertEquals(1, inicial.getNumeroFilas());
		assertTrue(inicial.getData(0) instanceof HTTPUnauthenticatedRFC3161UrlSelladoData);
		assertTrue(((UrlSelladoData) inicial.getData(0)).isActiva());

		// This afirma socket URL has order 0 and an application id.
		AfirmaSocketRFC3161UrlSelladoData afirma = new AfirmaSocketRFC3161UrlSelladoData();
		afirma.setNombre("afirma://localhost:3180");
		afirma.setOrden(0);
		afirma.setActiva(true);
		afirma.setApplicationId("aplicacion.tsa");
		dao.insUrlSellado(afirma);
		// A plain URL with order 2 and no application id stays inactive because active is never
		// set.
		UrlSelladoData http = new UrlSelladoData();
		http.setNombre("http://localhost:3181/tsa");
		http.setOrden(2);
		dao.insUrlSellado(http);

		// The list is sorted by order, so the afirma URL at 0 comes first and the plain one at 2
		// comes last, with the schema's URL between them.
		UrlSelladoListadoData lista = dao.getListaURLSellado();
		assertEquals(3, lista.getNumeroFilas());
		UrlSelladoData primera = (UrlSelladoData) lista.getData(0);
		assertTrue(primera instanceof AfirmaSocketRFC3161UrlSelladoData);
		assertEquals("aplicacion.tsa", primera.getApplicationId());
		assertEquals("http://localhost:3181/tsa", ((UrlSelladoData) lista.getData(2)).getNombre());
		assertNull(((UrlSelladoData) lista.getData(2)).getApplicationId());
		assertFalse(((UrlSelladoData) lista.getData(2)).isActiva());

		// Orden y estado de una lista de URL (pantalla de orden)
		dao.setListaUrlSellado(new String[] {"afirma://localhost:3180", "http://localhost:3181/tsa"}, new int[] {9, 0},
				new boolean[] {false, true});
		// Names, orders and flags were matched by position, so the plain URL now has order 0, is
		// active and comes first.
		UrlSelladoData reordenada = (UrlSelladoData) dao.getListaURLSellado().getData(0);
		assertEquals("http://localhost:3181/tsa", reordenada.getNombre());
		assertTrue(reordenada.isActiva());
		UrlSelladoData desactivada = dao.getUrlSellado("afirma://localhost:3180");
		assertEquals(9, desactivada.getOrden());
		assertFalse(desactivada.isActiva());

		((AfirmaSocketRFC3161UrlSelladoData) desactivada).setApplicationId("otra.aplicacion");
		// Updating by name keeps the subclass, so both the new application id and the active flag
		// persist.
		desactivada.setActiva(true);
		dao.setUrlSellado(desactivada);
		UrlSelladoData modificada = dao.getUrlSellado("afirma://localhost:3180");
		assertEquals("otra.aplicacion", modificada.getApplicationId());
		assertTrue(modificada.isActiva());

		// After deletion, a lookup by name returns null and two URLs remain.
		dao.delUrlSellado("afirma://localhost:3180");
		assertNull(dao.getUrlSellado("afirma://localhost:3180"));
		assertEquals(2, dao.getListaURLSellado().getNumeroFilas());
	}
}
