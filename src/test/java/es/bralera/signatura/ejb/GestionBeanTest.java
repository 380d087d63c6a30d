package es.bralera.signatura.ejb;

import static org.junit.Assert.assertEquals;

import es.bralera.signatura.data.MetodoUsoData;
import es.bralera.signatura.data.MetodoUsoListadoData;
import es.bralera.signatura.data.MetodoValidacionCRLData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.dominio.Entorno;
import es.bralera.signatura.dominio.Proposito;
import es.bralera.signatura.dominio.Tiempo;
import es.bralera.signatura.dominio.TipoMetodo;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * La gesti&oacute;n de los m&eacute;todos de validaci&oacute;n de un certificado ra&iacute;z desde
 * la consola: usos por entorno y prop&oacute;sito, activaci&oacute;n y prioridades.
 */
public class GestionBeanTest {

	@BeforeClass
	public static void baseDatosPropia() throws Exception {
		// Each run gets a new temporary directory for oracle.h2.dir. The usage counts asserted
		// below then see only rows this test inserts for certificate 77.
		File dir = Files.createTempDirectory("gestion-h2").toFile();
		System.setProperty("oracle.h2.dir", dir.getPath());
	}

	@Test
	public void metodosDeUnCertificadoConSusUsosYPrioridades() throws Exception {
		GestionBean gestion = new GestionBean();
		Integer idCer = new Integer(77);
		String desarrollo = Entorno.ENTORNO_DESARROLLO.getCodigoLOV();
		String firma = Proposito.PROPOSITO_FIRMA.getCodigoLOV();

		// Sin proposito: el metodo vale para los dos propositos del entorno
		MetodoValidacionCRLData met = new MetodoValidacionCRLData();
		met.setIdTipoMetodo(TipoMetodo.TIPOMET_CRL.getCodigoLOV());
		met.setUrl("http://localhost/ca.crl");
		met.setIdUnidadTiempo(Tiempo.TIEMPO_HORA.getCodigoLOV());
		met.setNumeroUnidadesTiempo(new Integer(1));
		met.setActivo(true);
		met.setIdEntorno(desarrollo);
		// An empty purpose, not null, makes the method cover both purposes of the environment. It
		// is read back as "" too.
		met.setIdProposito("");
		Integer idMet = gestion.insMetodoValidacion(met, idCer);
		// 2 is one use for each purpose of the development environment.
		assertEquals(2, gestion.getListaMetodoUso(idCer, true).getNumeroFilas());
		MetodoValidacionData leido = gestion.getMetodoValidacion(idMet);
		assertEquals(desarrollo, leido.getIdEntorno());
		assertEquals("", leido.getIdProposito());

		// Desactivado sale solo entre los inactivos y no valida ningun uso
		gestion.toggleMetodoValidacion(idMet, idCer);
		// The second argument lists active (true) or inactive (false) methods. After the toggle
		// both uses show up only among the inactive ones.
		assertEquals(0, gestion.getListaMetodoUso(idCer, true).getNumeroFilas());
		assertEquals(2, gestion.getListaMetodoUso(idCer, false).getNumeroFilas());
		// Toggled back, so the steps below work on an active method.
		gestion.toggleMetodoValidacion(idMet, idCer);

		// Solo firma: los usos se reasignan sin prioridad
		leido.setIdProposito(firma);
		// Without setMantenerUsos the uses are rebuilt from the new purpose. That is why the
		// single use comes back as SIN_PRIORIDAD.
		gestion.setMetodoValidacion(leido, idCer);
		MetodoUsoListadoData usos = gestion.getListaMetodoUso(idCer, true);
		assertEquals(1, usos.getNumeroFilas());
		MetodoUsoData metUso = (MetodoUsoData) usos.getData(0);
		assertEquals(firma, metUso.getUso().getIdProposito());
		assertEquals(MetodoUsoData.SIN_PRIORIDAD, metUso.getValor());
		assertEquals(idMet, ((MetodoValidacionData) gestion.getListaMetodosUso(idCer, metUso.getUso()).getData(0)).getId());

		// La prioridad guardada se conserva al modificar el metodo manteniendo sus usos
		metUso.setValor(5);
		gestion.setPrioridadesMetodoUso(usos, idCer);
		leido.setUrl("http://localhost/otra.crl");
		// With setMantenerUsos(true) the existing use and its priority 5 survive. Only the URL
		// changes.
		leido.setMantenerUsos(true);
		gestion.setMetodoValidacion(leido, idCer);
		assertEquals(5, ((MetodoUsoData) gestion.getListaMetodoUso(idCer, true).getData(0)).getValor());
		assertEquals("http://localhost/otra.crl", gestion.getMetodoValidacion(idMet).getUrl());
	}
}
