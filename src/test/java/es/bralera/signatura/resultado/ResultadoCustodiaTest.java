/*
 * Builds custody results by hand and checks how ResultadoCustodia derives its custodiado and
 * archivado flags from a signature hierarchy result. It also checks which ResultMajor and
 * ResultMinor codes CustodiaResponseBuilderV2 writes into the XML for each case. jerarquia and
 * custodiaFirmada assemble the inputs, and texto parses the produced bytes and returns the first
 * element with a given tag. The last test does the same for ResultadoOperacion, built with and
 * without an error type.
 */
package es.bralera.signatura.resultado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.custodia.CustodiaResponseBuilderV2;
import es.bralera.signatura.data.ResultadoFirmaListadoData;
import es.bralera.signatura.dominio.Accion;
import es.bralera.signatura.error.JerarquiaFirmasNoValidaException;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Reglas del resultado de custodia tal como las leen la respuesta (V2) y el informe.
 */
public class ResultadoCustodiaTest {

	/**
	 * The result is always marked verified and holds one empty signature result; only an invalid
	 * hierarchy gets a JerarquiaFirmasNoValidaException.
	 */
	private static ResultadoVerificacionJerarquiaFirmas jerarquia(boolean valida, boolean completa) {
		ResultadoVerificacionJerarquiaFirmas rvjf = new ResultadoVerificacionJerarquiaFirmas();
		rvjf.setResultadoFirmas(new ResultadoFirmaListadoData[] { new ResultadoFirmaListadoData() });
		if (!valida) {
			rvjf.setCustodiaException(new JerarquiaFirmasNoValidaException("falta la firma del nivel 2"));
		}
		rvjf.setValida(valida);
		rvjf.setVerificada(true);
		rvjf.setCompleta(completa);
		return rvjf;
	}

	/**
	 * custodiado is set to false on purpose, so any true read later comes from the hierarchy and
	 * not from this setter.
	 */
	private static ResultadoCustodia custodiaFirmada(ResultadoVerificacionJerarquiaFirmas rvjf) {
		ResultadoCustodia rc = new ResultadoCustodia();
		rc.setCustodiado(false);
		rc.setResultadoVerificacionJerarquiaFirmas(rvjf);
		return rc;
	}

	/**
	 * The default factory is not namespace-aware, so the literal prefixed name such as
	 * "dss:ResultMajor" matches; item(0) takes the first occurrence.
	 */
	private static String texto(byte[] xml, String elemento) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		return doc.getElementsByTagName(elemento).item(0).getTextContent();
	}

	@Test
	public void jerarquiaValidaYCompletaSeArchiva() throws Exception {
		ResultadoCustodia rc = custodiaFirmada(jerarquia(true, true));
		// Valid and complete: isCustodiado is true despite setCustodiado(false), and the document
		// is archived, which gives Success/Archive.
		assertTrue(rc.isCustodiado());
		assertTrue(rc.isArchivado());
		byte[] xml = new CustodiaResponseBuilderV2().buildCustodiaResponseXML(rc);
		assertEquals("Success", texto(xml, "dss:ResultMajor"));
		assertEquals("Archive", texto(xml, "dss:ResultMinor"));
	}

	@Test
	public void jerarquiaIncompletaQuedaEnCustodiaSinArchivar() throws Exception {
		// Valid but incomplete: the document stays in custody without being archived, so
		// ResultMinor is Safekeeping.
		ResultadoCustodia rc = custodiaFirmada(jerarquia(true, false));
		assertTrue(rc.isCustodiado());
		assertFalse(rc.isArchivado());
		assertEquals("Safekeeping", texto(new CustodiaResponseBuilderV2().buildCustodiaResponseXML(rc), "dss:ResultMinor"));

		// Un documento sin firmar se custodia pero no se archiva (no hay sello de custodia)
		ResultadoCustodia sinFirmar = new ResultadoCustodia();
		sinFirmar.setCustodiado(true);
		assertTrue(sinFirmar.isCustodiado());
		assertFalse(sinFirmar.isArchivado());
	}

	@Test
	public void jerarquiaNoValidaEsErrorDeLaPeticion() throws Exception {
		// With an invalid hierarchy neither flag holds, the hierarchy's exception surfaces on the
		// result, and the response is RequesterError with the exception's code as ResultMinor.
		ResultadoCustodia rc = custodiaFirmada(jerarquia(false, true));
		assertFalse(rc.isCustodiado());
		assertFalse(rc.isArchivado());
		// CustodiaInternaBean toma de aqui la excepcion para el log y no guarda los firmantes
		assertTrue(rc.getCustodiaException() instanceof JerarquiaFirmasNoValidaException);
		byte[] xml = new CustodiaResponseBuilderV2().buildCustodiaResponseXML(rc);
		assertEquals("RequesterError", texto(xml, "dss:ResultMajor"));
		assertEquals("JERARQUIA_FIRMAS_NO_VALIDA", texto(xml, "dss:ResultMinor"));
	}

	@Test
	public void resultadoReconstruidoDelLogParaElInforme() throws Exception {
		// obtenerInforme rellena tipo, texto y origen del error desde SIG_LOGDOC; sin error el tipo es ""
		ResultadoOperacion correcta = new ResultadoOperacion(Accion.PURGADO);
		// An empty error type counts as success, giving ResultMajor Success.
		correcta.setTipoError("");
		correcta.setStackTrace("");
		assertTrue(correcta.isSucces());
		assertEquals("Success", texto(new CustodiaResponseBuilderV2().buildOperacionResponseXML(correcta), "dss:ResultMajor"));

		ResultadoOperacion fallida = new ResultadoOperacion(Accion.PURGADO);
		// Any error type such as this one makes isSucces false, and the builder then writes
		// ResponderError.
		fallida.setTipoError("DOCUMENTO_NO_ENCONTRADO");
		fallida.setStackTrace("No se encuentra el documento");
		assertFalse(fallida.isSucces());
		assertEquals("ResponderError", texto(new CustodiaResponseBuilderV2().buildOperacionResponseXML(fallida), "dss:ResultMajor"));
	}
}
