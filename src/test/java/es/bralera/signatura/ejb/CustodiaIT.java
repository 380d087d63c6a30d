/*
 * Exercises unsigned-document custody on the shared TestServer the way a client asks for it,
 * through the remote Custodia EJB and once through the UploadDocument servlet. One application
 * with a password, and one document type with a policy, are created once for the class. Every code
 * gets a System.nanoTime suffix, so tests never meet each other's rows in the shared database or
 * rows from earlier runs. Replies are XML, and tests read dss:ResultMajor, dss:ResultMinor and
 * report fields out of them. Tests also read stored rows directly with DocumentoDAO against the
 * server's database.
 */
package es.bralera.signatura.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.bralera.signatura.TestServer;
import es.bralera.signatura.custodia.CustodiaRequestParser;
import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.dao.DocumentoDAO;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.error.XMLParserException;
import es.bralera.signatura.utils.BitEjb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Custodia de documentos sin firmar en el servidor arrancado, como la pide un cliente: por el EJB
 * Custodia (remoto) y por el servlet UploadDocument. Custodia, verificaci&oacute;n, consulta,
 * informe, purgado, recuperaci&oacute;n, eliminaci&oacute;n, reservas, la tarea de eliminaci&oacute;n
 * de caducados, el esquema de las peticiones y los errores que contesta el servicio.
 */
public class CustodiaIT {

	/**
	 * Password of the test application, used in every login and returned by the schema-validated
	 * parser.
	 */
	private static final String CLAVE = "clave";

	/**
	 * All five fields are set once by aplicacionConTipoSinFirmar and shared by every test.
	 */
	private static TestServer server;
	private static GestionCustodia gestion;
	private static Custodia custodia;
	private static PeticionCustodia aplicacion;
	private static String tipo;

	@BeforeClass
	public static void aplicacionConTipoSinFirmar() throws Exception {
		server = TestServer.get();
		// Los DAO de la prueba abren la base de datos del servidor
		System.setProperty("oracle.h2.dir", new File(server.folder, "data").getPath());
		gestion = server.home("GestionCustodia", GestionCustodiaHome.class).create();
		custodia = server.home("Custodia", CustodiaHome.class).create();
		aplicacion = PeticionCustodia.aplicacion(gestion, "cust", CLAVE);
		// The timestamp suffix keeps the type code new in a database that outlives each run.
		tipo = "FACTURA" + System.nanoTime();
		aplicacion.politica(gestion, aplicacion.tipoDocumento(gestion, tipo), true, 0, 0);
	}

	private static String codigo(String prefijo) {
		return prefijo + System.nanoTime();
	}

	private static byte[] texto(String texto) {
		return texto.getBytes(StandardCharsets.UTF_8);
	}

	private static void assertResultado(String major, String minor, byte[] respuesta) throws Exception {
		// The full reply is the assertion message, so a wrong major result shows the whole XML.
		assertEquals(new String(respuesta, StandardCharsets.UTF_8), major, PeticionCustodia.valor(respuesta, "dss:ResultMajor"));
		assertEquals(minor, PeticionCustodia.valor(respuesta, "dss:ResultMinor"));
	}

	private static DocumentoData documento(String codigo) throws Exception {
		// Null when the application has no document with that code, as the error test relies on.
		return DocumentoDAO.getDAO().getDocumentoByCodigoExterno(codigo, aplicacion.idAplicacion);
	}

	@Test
	public void custodiaVerificaConsultaInformaPurgaRecuperaYElimina() throws Exception {
		String codigo = codigo("DOC");
		byte[] documento = texto("Factura 1: 100 euros");

		assertResultado("Succes", "", custodia.custodiarDocumento(aplicacion.peticion("factura1.txt", codigo, tipo, documento)));

		// En disco bajo RUTA_BASE_REPOSITORIO, en la version 0 de la jerarquia de firmas
		DocumentoData doc = documento(codigo);
		assertEquals(DocumentoData.SIN_FIRMAR, doc.getClase());
		assertFalse(doc.isFirmado());
		// The bytes on disk equal the ones submitted, so an unsigned document is stored exactly as
		// sent.
		File fichero = new File(server.folder, "data/repositorio/" + doc.getRutaFichero() + ".v0");
		assertArrayEquals(documento, Files.readAllBytes(fichero.toPath()));

		assertResultado("Succes", "", custodia.verificarDocumento(aplicacion.login, CLAVE, codigo));
		assertArrayEquals(documento, custodia.consultarDocumento(aplicacion.login, CLAVE, codigo));

		// Purging sets fechaPurgado and recovering clears it again.
		assertResultado("Succes", "", custodia.purgarDocumento(aplicacion.login, CLAVE, codigo));
		assertNotNull(documento(codigo).getFechaPurgado());
		assertResultado("Succes", "", custodia.recuperarDocumento(aplicacion.login, CLAVE, codigo));
		assertNull(documento(codigo).getFechaPurgado());

		// El informe es el log del documento (SIG_LOGDOC, escrito por el EJB Log)
		byte[] informe = custodia.obtenerInformeDocumento_v2(aplicacion.login, CLAVE, codigo);
		assertResultado("Success", "", informe);
		assertEquals(doc.getRutaFichero(), PeticionCustodia.valor(informe, "inf:RutaFichero"));
		// The log lists the five earlier actions in call order.
		assertEquals(Arrays.asList("CUSTODIA", "VERIFICACION", "CONSULTA", "PURGADO", "RECUPERACION"),
				Arrays.asList(PeticionCustodia.valores(informe, "inf:Accion")));
		assertEquals(aplicacion.login, PeticionCustodia.valor(informe, "inf:Usuario"));

		// Elimination marks the row with a date but leaves the file on disk; afterwards,
		// consultation answers DOCUMENTO_NO_ENCONTRADO.
		assertResultado("Success", "", custodia.eliminarDocumento_v2(aplicacion.login, CLAVE, codigo));
		assertNotNull(documento(codigo).getFechaEliminacion());
		assertTrue(fichero.exists());
		assertResultado("RequesterError", "DOCUMENTO_NO_ENCONTRADO", custodia.consultarDocumento_v2(aplicacion.login, CLAVE, codigo));

		// Each logged action keeps its own result, the failed consultation last.
		informe = custodia.obtenerInformeDocumento_v2(aplicacion.login, CLAVE, codigo);
		List<String> acciones = Arrays.asList(PeticionCustodia.valores(informe, "inf:Accion"));
		List<String> resultados = Arrays.asList(PeticionCustodia.valores(informe, "dss:ResultMajor"));
		// The reply's own ResultMajor comes first and is followed by one per logged action. The
		// action at index i therefore has its result at index i + 1.
		assertEquals("Success", resultados.get(1 + acciones.indexOf("ELIMINACION")));
		assertEquals("RequesterError", resultados.get(resultados.size() - 1));
	}

	/**
	 * La misma peticion que custodia el servidor pasa la validacion contra el esquema de
	 * CUSTODIA_REQUEST_SCHEMA con VALIDAR_REQUEST a 'S' en la base de datos del servidor. El parser
	 * lee esa configuracion una vez, al cargarse su clase, asi que se valida en esta JVM: el
	 * servidor compartido sigue sin validar.
	 */
	@Test
	public void custodiaV2ConLaPeticionDelEsquema() throws Exception {
		String codigo = codigo("V2");
		String peticion = aplicacion.peticion("acta.txt", codigo, tipo, texto("Acta"));

		assertResultado("Success", "Safekeeping", custodia.custodiarDocumento_v2(peticion.getBytes(StandardCharsets.UTF_8)));
		// Indented, a request is read the same
		String indentada = aplicacion.peticion("acta.txt", codigo("V2"), tipo, texto("Acta")).replace("><", ">\n  <");
		// The replace puts a newline and two spaces between every pair of adjacent tags.
		assertResultado("Success", "Safekeeping", custodia.custodiarDocumento_v2(indentada.getBytes(StandardCharsets.UTF_8)));

		// This is written to the server's database, which ConfigDAO in this JVM also reads through
		// oracle.h2.dir.
		configuracion(ConfigDAO.VALIDAR_REQUEST, "S");
		try {
			// The reload runs before CustodiaRequestParser is first used here. Since the parser
			// reads its setting once when its class loads, loading the class earlier would keep
			// validation off.
			ConfigDAO.reload();
			assertEquals("data/schema/CustodiaRequest.xsd", ConfigDAO.getValue(ConfigDAO.CUSTODIA_REQUEST_SCHEMA));
			CustodiaRequestParser parser = new CustodiaRequestParser();
			parser.parse_v2(peticion.getBytes(StandardCharsets.UTF_8));
			// parse_v2 returns each field of the request, including the password and the decoded
			// document bytes.
			assertEquals(Arrays.asList("acta.txt", codigo, tipo, aplicacion.login, CLAVE, "Acta"),
					Arrays.asList(parser.getNombreDocumento(), parser.getCodigoExterno(), parser.getCodigoExternoTipoDocumento(),
							parser.getUsuario(), parser.getPassword(), new String(parser.getDatosDocumento(), StandardCharsets.UTF_8)));
			try {
				// Sin esquema se leeria por posicion el codigo externo como nombre del documento
				new CustodiaRequestParser().parse(peticion.replaceFirst("<cus:NombreDocumento>acta.txt</cus:NombreDocumento>", ""));
				fail("peticion sin nombre de documento aceptada");
			} catch (XMLParserException esperada) {
				// "cvc-" prefixes XML Schema validation errors, which shows that the schema, not a
				// positional read, rejected the request.
				assertTrue(esperada.getMessage(), esperada.getMessage().contains("cvc-"));
				assertTrue(esperada.isRequestError());
				assertEquals("ERROR_PARSEANDO_XML", esperada.getTipoError());
			}
		} finally {
			// The finally block restores "N" even when an assertion fails.
			configuracion(ConfigDAO.VALIDAR_REQUEST, "N");
		}
	}

	private static void configuracion(String parametro, String valor) throws Exception {
		try (Connection con = BitEjb.getConnection();
				PreparedStatement ps = con.prepareStatement("update SIG_CONFIG set CFG_VALOR = ? where CFG_PARAM = ?")) {
			ps.setString(1, valor);
			ps.setString(2, parametro);
			// Exactly one row must change, so a missing parameter row fails here instead of
			// passing silently.
			assertEquals(1, ps.executeUpdate());
		}
	}

	@Test
	public void erroresQueContestaElServicio() throws Exception {
		String codigo = codigo("ERR");
		byte[] documento = texto("Contrato");

		// A wrong password ("otra") and an unknown type are both requester errors, and neither
		// creates a row.
		assertResultado("RequesterError", "ERROR_LOGIN",
				custodia.custodiarDocumento(PeticionCustodia.peticion(aplicacion.login, "otra", "c.txt", codigo, tipo, documento)));
		assertResultado("RequesterError", "TIPO_DOCUMENTO_NO_ENCONTRADO",
				custodia.custodiarDocumento(aplicacion.peticion("c.txt", codigo, "NO" + tipo, documento)));
		assertNull(documento(codigo));

		// Un documento sin firmar ya custodiado no se vuelve a custodiar; el intento queda en su log
		assertResultado("Succes", "", custodia.custodiarDocumento(aplicacion.peticion("c.txt", codigo, tipo, documento)));
		// A second custody of the same code with a new name and new bytes is refused, and the
		// stored name stays "c.txt".
		assertResultado("RequesterError", "ERROR_DOCUMENTO_ARCHIVADO",
				custodia.custodiarDocumento(aplicacion.peticion("c2.txt", codigo, tipo, texto("Contrato 2"))));
		assertEquals("c.txt", documento(codigo).getNombre());
		byte[] informe = custodia.obtenerInformeDocumento(aplicacion.login, CLAVE, codigo);
		// The first "Succes" is the reply's own result. The next two belong to the two logged
		// CUSTODIA actions: the accepted one and the refused one. The two failures before the row
		// existed are not in its log.
		assertEquals(Arrays.asList("Succes", "Succes", "RequesterError"), Arrays.asList(PeticionCustodia.valores(informe, "dss:ResultMajor")));
		assertEquals(Arrays.asList("CUSTODIA", "CUSTODIA"), Arrays.asList(PeticionCustodia.valores(informe, "inf:Accion")));

		// A hash that was never issued is reported as an unknown reservation.
		assertResultado("RequesterError", "RESERVA_NO_ENCONTRADA",
				custodia.consultarReservaDocumento(aplicacion.login, CLAVE, "NOHASH" + codigo));
	}

	@Test
	public void reservaYConsultaDeLaReserva() throws Exception {
		String codigo = codigo("RES");
		// The first version returns the bare hash as bytes, and that hash contains the reserved
		// code.
		String hash = new String(custodia.reservarDocumento(aplicacion.login, CLAVE, codigo), StandardCharsets.UTF_8);
		assertTrue(hash, hash.contains(codigo));

		// Reservar de nuevo el mismo codigo devuelve la reserva existente
		byte[] reserva = custodia.reservarDocumento_v2(aplicacion.login, CLAVE, codigo);
		assertResultado("Success", "", reserva);
		// The second version wraps the same hash in con:Hash inside a result document.
		assertEquals(hash, PeticionCustodia.valor(reserva, "con:Hash"));

		byte[] consulta = custodia.consultarReservaDocumento(aplicacion.login, CLAVE, hash);
		assertResultado("Success", "", consulta);
		// Looking up the reservation by its hash gives back the code.
		assertEquals(codigo, PeticionCustodia.valor(consulta, "con:Codigo"));
	}

	@Test
	public void custodiaPorElServletUploadDocument() throws Exception {
		String codigo = codigo("UPL");
		byte[] documento = texto("Albaran subido");
		// The boundary is unique per run, so it cannot occur inside the field values or the
		// document.
		String limite = "----limite" + System.nanoTime();
		ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
		String[][] campos = { { "claseDoc", DocumentoData.SIN_FIRMAR }, { "nombreDoc", "albaran.txt" }, { "codExt", codigo },
				{ "codExtTipDoc", tipo }, { "usuario", aplicacion.login }, { "password", CLAVE } };
		for (String[] campo : campos) {
			// Each field part is "--boundary", a Content-Disposition header, a blank line, the
			// value and a CRLF.
			cuerpo.write(texto("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campo[0] + "\"\r\n\r\n" + campo[1] + "\r\n"));
		}
		cuerpo.write(texto("--" + limite + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"albaran.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n"));
		cuerpo.write(documento);
		// The closing delimiter is the boundary followed by "--".
		cuerpo.write(texto("\r\n--" + limite + "--\r\n"));

		// setDoOutput together with writing a body makes HttpURLConnection send a POST.
		HttpURLConnection conexion = (HttpURLConnection) new URL(server.url("/UploadDocument")).openConnection();
		conexion.setDoOutput(true);
		conexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
		try (OutputStream salida = conexion.getOutputStream()) {
			salida.write(cuerpo.toByteArray());
		}
		// Asking for the response code sends the request, whose body was finished when the output
		// stream closed.
		assertEquals(200, conexion.getResponseCode());
		assertEquals("text/xml;charset=UTF-8", conexion.getContentType());
		byte[] respuesta;
		try (InputStream entrada = conexion.getInputStream()) {
			respuesta = entrada.readAllBytes();
		}
		// The servlet answers like custodiarDocumento_v2 does, with "Success" and "Safekeeping".
		assertResultado("Success", "Safekeeping", respuesta);

		assertEquals("albaran.txt", documento(codigo).getNombre());
		assertArrayEquals(documento, custodia.consultarDocumento(aplicacion.login, CLAVE, codigo));
	}

	/**
	 * La tarea de eliminacion de caducados (TareaEliminacion) hecha como la hace ella: los documentos
	 * a eliminar a esta fecha y la eliminacion de cada uno. Caduca el documento creado hace mas dias
	 * que el periodo de caducidad de su politica.
	 */
	@Test
	public void tareaEliminacionCaducaLosDocumentosVencidos() throws Exception {
		String tipoCaduca = "CADUCA" + System.nanoTime();
		// The expiry period here is 2 days. Moving the creation date back 3 days (3 × 86,400,000
		// ms = 259,200,000 ms) puts one document past it, while the other, created now, stays
		// inside.
		aplicacion.politica(gestion, aplicacion.tipoDocumento(gestion, tipoCaduca), true, 2, 0);
		String vencido = codigo("VEN");
		String vigente = codigo("VIG");
		assertResultado("Succes", "", custodia.custodiarDocumento(aplicacion.peticion("v.txt", vencido, tipoCaduca, texto("Vencido"))));
		assertResultado("Succes", "", custodia.custodiarDocumento(aplicacion.peticion("w.txt", vigente, tipoCaduca, texto("Vigente"))));
		DocumentoData doc = documento(vencido);
		doc.setFechaCreacion(new Timestamp(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		DocumentoDAO.getDAO().setDocumento(doc);

		// A separate internal EJB, released with remove once the loop is done.
		CustodiaInterna custodiaInterna = server.home("CustodiaInterna", CustodiaInternaHome.class).create();
		DocumentoListadoData lista = custodiaInterna.getListaDocumentosEliminar(new Timestamp(System.currentTimeMillis()));
		List<String> eliminados = new ArrayList<String>();
		for (int i = 0; i < lista.getNumeroFilas(); i++) {
			DocumentoData eliminar = (DocumentoData) lista.getData(i);
			// The list covers every application in the shared database, so only this application's
			// documents are eliminated.
			if (eliminar.getIdAplicacion() == aplicacion.idAplicacion) {
				custodiaInterna.eliminarDocumentoCaducado(eliminar);
				eliminados.add(eliminar.getCodigoExterno());
			}
		}
		custodiaInterna.remove();
		// Only the document moved back in time is picked.
		assertEquals(Arrays.asList(vencido), eliminados);

		doc = documento(vencido);
		assertTrue(doc.isCaducado());
		assertNotNull(doc.getFechaEliminacion());
		assertResultado("RequesterError", "DOCUMENTO_NO_ENCONTRADO", custodia.verificarDocumento_v2(aplicacion.login, CLAVE, vencido));
		byte[] informe = custodia.obtenerInformeDocumento(aplicacion.login, CLAVE, vencido);
		// Index 1 is the second logged action, right after CUSTODIA, and the user is the task's
		// prefixed name.
		assertEquals("ELIMINACION", PeticionCustodia.valores(informe, "inf:Accion")[1]);
		assertTrue(PeticionCustodia.valores(informe, "inf:Usuario")[1].startsWith("TAREA_ELIMINACION_CADUCADOS_"));
		// The document still inside its period is not expired.
		assertFalse(documento(vigente).isCaducado());
	}
}
