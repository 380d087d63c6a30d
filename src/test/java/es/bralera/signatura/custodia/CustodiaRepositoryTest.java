/*
 * Stores one document through CustodiaRepository under signature-hierarchy versions 0 and 2 and
 * checks that each version can still be read. It reads them first from the repository, then from
 * the files JackRabbitToFileSystem dumps, and again after a seal and the document are restored.
 * The H2 database and the repository base path both point into a new temporary directory before
 * any connection or repository is opened. The base path is the SIG_CONFIG row keyed by
 * ConfigDAO.RUTA_BASE_REPOSITORIO. Each run therefore starts with an empty repository and an empty
 * dump folder.
 */
package es.bralera.signatura.custodia;

import static org.junit.Assert.assertArrayEquals;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.utils.BitEjb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * El repositorio JCR de la custodia (JackRabbit sobre la configuraci&oacute;n de
 * 004_signatura/src/main/jackrabbit/repository.xml, la de SIG_CONFIG): CustodiaRepository guarda un
 * documento en dos versiones de la jerarqu&iacute;a de firmas y JackRabbitToFileSystem lo vuelca a
 * ficheros.
 */
public class CustodiaRepositoryTest {

	@Test
	public void documentoGuardadoYVolcadoAFicheros() throws Exception {
		// A new directory per run holds the database, the repository and the dump.
		File dir = Files.createTempDirectory("custodia-jcr").toFile();
		// Set before BitEjb.getConnection below, the first connection this test opens.
		System.setProperty("oracle.h2.dir", new File(dir, "db").getPath());
		// JackRabbit 2.x registra repositorios en JNDI solo con esta propiedad
		System.setProperty("jackrabbit.jndi.enabled", "true");
		// La configuración de SIG_CONFIG, relativa a la carpeta de trabajo
		String configuracion = "004_signatura/src/main/jackrabbit/repository.xml";
		// The repository path reaches CustodiaRepository only through this SIG_CONFIG row; its
		// constructor takes just a user and a password.
		String repositorio = new File(dir, "repositorio").getPath();
		try (Connection con = BitEjb.getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE SIG_CONFIG SET CFG_VALOR = ? WHERE CFG_PARAM = ?")) {
			ps.setString(1, repositorio);
			ps.setString(2, ConfigDAO.RUTA_BASE_REPOSITORIO);
			ps.executeUpdate();
		}

		DocumentoData doc = new DocumentoData();
		doc.setNombreAplicacion("Registro");
		doc.setNombreTipoDocumento("Contrato");
		doc.setCodigoExterno("CON-1");
		doc.setFechaCreacion(new Timestamp(System.currentTimeMillis()));
		doc.setBytes("version 0".getBytes(StandardCharsets.UTF_8));
		// The same user and password are given to the dump tool below.
		CustodiaRepository custodiaRepository = new CustodiaRepository("signatura", "signatura".toCharArray());
		// First store, with the version left as DocumentoData has it; these bytes are what version
		// 0 and the dumped CON-1/data must hold.
		custodiaRepository.almacenarDocumento(doc);
		doc.setVersionJerarquiaFirmas(2);
		doc.setBytes("version 2".getBytes(StandardCharsets.UTF_8));
		custodiaRepository.almacenarDocumento(doc);
		// After version 2 is stored at the same path, version 0 still returns the first bytes.
		assertArrayEquals("version 0".getBytes(StandardCharsets.UTF_8), custodiaRepository.leerDatosFichero(doc.getRutaFichero(), 0));

		File volcado = new File(dir, "ficheros");
		// The dump opens the repository from the configuration file and the same base path written
		// into SIG_CONFIG.
		JackRabbitToFileSystem.main(new String[] {"-repositoryName", "Custodia", "-configFile", configuracion,
				"-basePath", repositorio, "-username", "signatura", "-password", "signatura",
				"-targetBasePath", volcado.getPath()});
		// Dumped files are grouped by application, document type, then creation year and month; a
		// document created in March of year Y lands under Registro/Contrato/Y/03.
		File carpeta = new File(volcado, "Registro/Contrato/" + new SimpleDateFormat("yyyy/MM").format(doc.getFechaCreacion()));
		assertArrayEquals("version 0".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(carpeta, "CON-1/data").toPath()));
		// Version 2 is a sibling file named with a ".v2" suffix, while version 0 is the data file
		// inside the CON-1 folder.
		assertArrayEquals("version 2".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(carpeta, "CON-1.v2").toPath()));

		// Rolling back version 2 of a seal or a document keeps version 0 on the same node.
		SelloData sello = new SelloData();
		sello.setIdFirmante(1);
		sello.setFechaSellado(doc.getFechaCreacion());
		doc.setVersionJerarquiaFirmas(0);
		sello.setEncoded("sello 0".getBytes(StandardCharsets.UTF_8));
		custodiaRepository.almacenarSello(doc, sello);
		doc.setVersionJerarquiaFirmas(2);
		sello.setEncoded("sello 2".getBytes(StandardCharsets.UTF_8));
		custodiaRepository.almacenarSello(doc, sello);
		// Both restores run after the version-2 stores, and the reads below use the file paths
		// those stores set on the seal and the document.
		custodiaRepository.restaurarSello(sello, doc);
		custodiaRepository.restaurarDocumento(doc);
		assertArrayEquals("sello 0".getBytes(StandardCharsets.UTF_8), custodiaRepository.leerDatosFichero(sello.getRutaFichero(), 0));
		assertArrayEquals("version 0".getBytes(StandardCharsets.UTF_8), custodiaRepository.leerDatosFichero(doc.getRutaFichero(), 0));
		custodiaRepository.cerrar();
	}
}
