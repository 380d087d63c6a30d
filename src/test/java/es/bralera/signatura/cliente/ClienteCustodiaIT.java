/*
 * Tests the custody client end to end against the shared test server. A one-time setup uses the
 * remote management EJB to register an application whose stored password is a SHA-1 digest, a
 * document type, and a policy that allows unsigned custody. It then creates an MBean server named
 * jboss that holds the client service, set with the server's EJB URL and the credentials. Each
 * test calls the client by service name, so every operation reads its connection settings from
 * that MBean. A per-run suffix keeps codes, logins and types apart from other rows in the server's
 * database.
 */
package es.bralera.signatura.cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.bralera.signatura.ChildProcess;
import es.bralera.signatura.TestServer;
import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.PoliticaCustodiaData;
import es.bralera.signatura.data.TipoDocumentoData;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.mbean.EjemploClienteCustodia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * El cliente de custodia a trav&eacute;s del MBean: el servidor de MBeans "jboss" con el servicio
 * registrado hace de JBoss y cada operaci&oacute;n de ClienteCustodia llega al EJB Custodia del
 * servidor con el usuario y el password de una aplicaci&oacute;n dada de alta para la prueba.
 */
public class ClienteCustodiaIT {

	/**
	 * This is the key of the registered MBean; the client constructor is given this name to find
	 * it.
	 */
	private static final String SERVICIO = "CustodiaIT";
	private static final byte[] DATOS = "Contrato sin firmar".getBytes(StandardCharsets.UTF_8);

	private static String sufijo;
	private static String tipo;
	private static String url;
	private static String login;
	private static ClienteCustodia cliente;

	@BeforeClass
	public static void aplicacionYServicio() throws Exception {
		TestServer server = TestServer.get();
		// nanoTime makes the login, the type code and every document code built from it differ
		// from rows that other test classes insert on the same server.
		sufijo = String.valueOf(System.nanoTime());
		tipo = "CONTRATO-" + sufijo;
		GestionCustodia gestion = server.home("GestionCustodia", GestionCustodiaHome.class).create();
		AplicacionData apl = new AplicacionData();
		apl.setNombre("Registro " + sufijo);
		apl.setLogin("registro" + sufijo);
		// The application keeps the Base64 of the SHA-1 digest of the password, while the MBean
		// later gets the plain "secreto". Calls only authenticate if the server digests what it
		// receives the same way, and the example test relies on a different password failing.
		apl.setDigestPassword(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest("secreto".getBytes())));
		int idAplicacion = gestion.insAplicacion(apl);
		TipoDocumentoData tdo = new TipoDocumentoData();
		tdo.setNombre("Contrato " + sufijo);
		tdo.setCodigoExterno(tipo);
		tdo.setIdAplicacion(idAplicacion);
		PoliticaCustodiaData pcu = new PoliticaCustodiaData();
		pcu.setIdAplicacion(idAplicacion);
		// The policy links the application to the type through the id that insTipoDocumento
		// returns. custodiarSinFirma set to true is what lets the unsigned test document be
		// stored.
		pcu.setIdTipoDocumento(gestion.insTipoDocumento(tdo));
		pcu.setCustodiarSinFirma(true);
		gestion.insPoliticaCustodia(pcu);

		// The MBean server is created under the name jboss, and createMBeanServer keeps a
		// reference in the factory, so a lookup elsewhere can find it without this local variable.
		MBeanServer mbeanServer = MBeanServerFactory.createMBeanServer("jboss");
		ObjectName nombre = new ObjectName("es.bralera.signatura.custodia", "service", SERVICIO);
		mbeanServer.createMBean(es.bralera.signatura.mbean.ClienteCustodia.class.getName(), nombre);
		url = "http://localhost:" + server.port + "/tomee/ejb";
		login = apl.getLogin();
		// All three attributes must be set before the first client call; the URL is the server's
		// remote EJB endpoint on its test port.
		mbeanServer.setAttribute(nombre, new Attribute("UrlServicioCustodia", url));
		mbeanServer.setAttribute(nombre, new Attribute("Usuario", login));
		mbeanServer.setAttribute(nombre, new Attribute("Password", "secreto"));
		cliente = new ClienteCustodia(SERVICIO);
	}

	/** El texto del primer elemento con ese nombre en la respuesta XML. */
	private static String valor(byte[] respuesta, String elemento) throws Exception {
		// The factory is not namespace-aware by default, so getElementsByTagName matches prefixed
		// names such as dss:ResultMajor literally. If the element is absent, item(0) is null and
		// the call throws.
		Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(respuesta)).getDocumentElement();
		return raiz.getElementsByTagName(elemento).item(0).getTextContent();
	}

	@Test
	public void custodiaYOperacionesDeUnDocumentoSinFirmar() throws Exception {
		String codigo = "DOC-" + sufijo;
		byte[] custodia = cliente.custodiarDocumento(new ByteArrayInputStream(DATOS), "contrato.txt", codigo, tipo);
		// The whole response is the assertion message, so a failure shows the server's XML.
		assertEquals(new String(custodia), "Succes", valor(custodia, "dss:ResultMajor"));
		// La consulta (V1) devuelve el documento tal cual
		assertArrayEquals(DATOS, cliente.consultar(codigo));
		// The array initializer runs all five calls in order before any check: verify, report,
		// purge, recover and finally delete on the same code. Each of them must answer with the
		// success result.
		for (byte[] respuesta : new byte[][] {cliente.verificar(codigo), cliente.obtenerInforme(codigo),
				cliente.purgar(codigo), cliente.recuperar(codigo), cliente.eliminar(codigo)}) {
			assertEquals(new String(respuesta), "Succes", valor(respuesta, "dss:ResultMajor"));
		}
	}

	@Test
	public void reservaYConsultaDeLaReserva() throws Exception {
		String codigo = "RES-" + sufijo;
		// La reserva (V1) devuelve el hash tal cual; la V2, dentro de su respuesta XML
		String hash = new String(cliente.reservarDocumento(codigo), StandardCharsets.UTF_8);
		// The V2 reservation of the same code must return the hash that V1 returned, so reserving
		// a code again yields its existing key.
		assertEquals(hash, valor(cliente.reservarDocumento_v2(codigo), "con:Hash"));
		// Looking the hash up gives the code back, which closes the round trip.
		assertEquals(codigo, valor(cliente.consultarReservaDocumento(hash), "con:Codigo"));
	}

	/** Sin firmas, las custodias de documentos firmados responden con el error del servidor. */
	@Test
	public void custodiasDeDocumentosFirmadosConUnDocumentoSinFirmar() throws Exception {
		// Each signed-custody call receives plain text and must return a non-success result
		// instead of throwing; a thrown exception fails the test.
		byte[][] respuestas = {
			cliente.custodiarSMIME(new ByteArrayInputStream(DATOS), "a.p7m", "SMIME-" + sufijo, tipo),
			cliente.custodiarPDFFirmado(new ByteArrayInputStream(DATOS), "a.pdf", "PDF-" + sufijo, tipo),
			cliente.custodiarDocumentoXAdES(new ByteArrayInputStream(DATOS), "a.xml", "XADES-" + sufijo, tipo)};
		for (byte[] respuesta : respuestas) {
			assertNotEquals(new String(respuesta), "Succes", valor(respuesta, "dss:ResultMajor"));
		}
	}

	/** El ejemplo con un password que no es el de la aplicaci&oacute;n: la reserva falla y no se consulta. */
	@Test
	public void elEjemploNoConsultaUnaReservaFallida() throws Exception {
		File fichero = File.createTempFile("contrato", ".txt");
		Files.write(fichero.toPath(), DATOS);
		// The example runs in its own JVM with this test's classpath and a password other than the
		// stored one, so the server rejects its reservation.
		ChildProcess ejemplo = ChildProcess.run(new HashMap<String, String>(), "", ChildProcess.jdkTool("java"), "-cp",
				System.getProperty("java.class.path"), EjemploClienteCustodia.class.getName(), url, login, "otro",
				fichero.getPath(), "EJ-" + sufijo, tipo);
		// The reservation line is still printed with an XML reply starting with "<", but no
		// consultation line appears, so the example stops after the failed reservation.
		assertTrue(ejemplo.output, ejemplo.output.contains("reservarDocumento: <"));
		assertFalse(ejemplo.output, ejemplo.output.contains("consultarReservaDocumento"));
	}

	@Test
	public void sinServicioRegistradoLasOperacionesFallan() throws Exception {
		try {
			// No MBean carries this service name, so the first operation must fail without
			// reaching the server.
			new ClienteCustodia("NoRegistrado").consultar("DOC-" + sufijo);
			fail();
		} catch (Exception ex) {
			// The message is compared exactly, including its trailing space.
			assertEquals("No se ha encontrado el MBEAN de custodia con el nombre ", ex.getMessage());
		}
	}
}
