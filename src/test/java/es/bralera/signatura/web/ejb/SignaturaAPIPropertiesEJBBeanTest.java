/*
 * Tests SignaturaAPIPropertiesEJBBean by calling it directly, without a container. It inserts two
 * records and checks that the newest is returned as the latest, that lookup by id works, and that
 * deleting the newest makes the older one the latest again.
 */
package es.bralera.signatura.web.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Los registros de propiedades de la API de firma: el &uacute;ltimo dado de alta es el vigente
 * que lee la cach&eacute;.
 */
public class SignaturaAPIPropertiesEJBBeanTest {

	@BeforeClass
	public static void baseDatosPropia() throws Exception {
		File dir = Files.createTempDirectory("apiprops-h2").toFile();
		// Points oracle.h2.dir at a new empty directory before any bean exists, because the test
		// expects no record at first.
		System.setProperty("oracle.h2.dir", dir.getPath());
	}

	@Test
	public void elUltimoRegistroEsElVigente() throws Exception {
		SignaturaAPIPropertiesEJBBean bean = new SignaturaAPIPropertiesEJBBean();
		assertNull(bean.obtenerUltimoRegistro());

		SignaturaAPIPropertiesVO primero = new SignaturaAPIPropertiesVO(null, "timeout=10", "admin", null);
		bean.insertarRegistro(primero);
		SignaturaAPIPropertiesVO segundo = new SignaturaAPIPropertiesVO(null, "timeout=20", "admin", null);
		bean.insertarRegistro(segundo);

		assertEquals("timeout=20", bean.obtenerUltimoRegistro().getSapTexto());
		assertEquals(2, bean.obtenerRegistros().size());
		SignaturaAPIPropertiesVO leido = bean.obtenerRegistroPorId(primero.getSapId());
		assertEquals("timeout=10", leido.getSapTexto());
		assertEquals("admin", leido.getSapUsuCre());
		assertNotNull(leido.getSapFechaCre());

		// Deleting the newest record makes the first one the latest again.
		bean.borrarRegistro(segundo.getSapId());
		assertEquals(primero.getSapId(), bean.obtenerUltimoRegistro().getSapId());
	}
}
