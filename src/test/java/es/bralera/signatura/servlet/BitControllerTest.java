/*
 * Exercises the console's servlet classes without a container. Servidor answers calls on proxied
 * request, response, config, context and dispatcher objects from plain maps, and records every
 * path asked of getRequestDispatcher in destinos. A test reads where the code forwarded by looking
 * at that list. The tests cover filling a Data bean from parameters, the action mapping in
 * BitController.MAPEO, forwarding with and without an executor, the error page and its
 * BitException code, the query string BitForward builds, and CertificadoUpload taking a multipart
 * certificate. ACCIONES is a relative path, so the mapping test must run from the project root.
 */
package es.bralera.signatura.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.DocumentoFiltroData;
import es.bralera.signatura.data.MetodoValidacionCRLData;
import es.bralera.signatura.data.MetodoValidacionOCSPData;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitForward;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/**
 * Reglas del controlador de la consola (BitController, BitForward y el mapeo de acciones) y la
 * subida de certificados, con peticiones y respuestas mínimas.
 */
public class BitControllerTest {

	private static final String ACCIONES = "src/main/java/es/bralera/signatura/actions";

	@Test
	public void rellenaElBeanPorNombreDePropiedad() throws Exception {
		Servidor s = new Servidor();
		// Every value arrives as a string: "S"/"N" for booleans, and dates as dd/MM/yyyy with an
		// optional time.
		s.parametros.put("idDocumento", "7");
		s.parametros.put("custodiado", "S");
		s.parametros.put("ordenAscendente", "N");
		s.parametros.put("fechaCreacionDesde", "05/03/2024");
		s.parametros.put("fechaCreacionHasta", "05/03/2024 13:30");
		s.parametros.put("estado", "");
		s.parametros.put("idTipoDocumento", "");
		DocumentoFiltroData filtro = new DocumentoFiltroData();
		// Values set beforehand show which ones the request overwrites: ordenAscendente true is
		// replaced by "N", and versionJerarquiaFirmas 3 stays because no parameter names it.
		filtro.setVersionJerarquiaFirmas(3);
		filtro.setOrdenAscendente(true);
		new BitController().rellenarBean(filtro, s.request);
		assertEquals(7, filtro.getIdDocumento());
		assertEquals(Boolean.TRUE, filtro.getCustodiado());
		assertFalse(filtro.isOrdenAscendente());
		// A date without a time is filled in as 00:00.
		assertEquals(BitFecha.creaFecha("05/03/2024", "00:00"), filtro.getFechaCreacionDesde());
		assertEquals(BitFecha.creaFecha("05/03/2024", "13:30"), filtro.getFechaCreacionHasta());
		// For a String property an empty value is stored as "", not null.
		assertEquals("", filtro.getEstado());
		// vacío en un int y ausente: la propiedad queda como estaba
		assertEquals(0, filtro.getIdTipoDocumento());
		assertEquals(3, filtro.getVersionJerarquiaFirmas());
		assertNull(filtro.getFechaSelladoDesde());

		// Integer vacío es null (certificado nuevo); "true" también es verdadero
		s.parametros.clear();
		s.parametros.put("id", "");
		s.parametros.put("activo", "true");
		CertificadoRaizData cer = new CertificadoRaizData();
		// With 5 set beforehand, the null below proves the empty parameter overwrote it.
		cer.setId(Integer.valueOf(5));
		new BitController().rellenarBean(cer, s.request);
		assertNull(cer.getId());
		assertTrue(cer.isActivo());
	}

	@Test
	public void mapeoDeAccionesAEjecutorBeanYTipo() throws Exception {
		BitController controlador = new BitController();
		// init gets the proxied config, whose unhandled calls such as init parameters answer null.
		controlador.init(new Servidor().config);

		// An Ins action maps to the Set executor with the same bean and a forward back to the Sel
		// listing, and is flagged as insert only.
		BitAction ins = controlador.getAccion("CertificadoRaizIns");
		assertEquals("es.bralera.signatura.actions.certificado.CertificadoRaizSet", ins.getExecutor());
		assertEquals(CertificadoRaizData.class.getName(), ins.getBean());
		assertEquals("/BitController?accion=CertificadoRaizSel", ins.getForward());
		assertTrue(ins.isInsert() && !ins.isUpdate() && !ins.isPrint());
		BitAction set = controlador.getAccion("CertificadoRaizSet");
		assertTrue(set.isUpdate() && !set.isInsert());
		assertEquals(MetodoValidacionOCSPData.class.getName(), controlador.getAccion("MetodoValidacionOCSPIns").getBean());
		assertEquals(MetodoValidacionCRLData.class.getName(), controlador.getAccion("MetodoValidacionCRLSet").getBean());
		// New actions map to operation "new" and Ins actions to "commit".
		assertEquals("new", controlador.getAccion("UrlSelladoNew").getOperation());
		assertEquals("commit", controlador.getAccion("UrlSelladoIns").getOperation());
		assertTrue(controlador.getAccion("AplicacionLisImp").isPrint());
		assertFalse(controlador.getAccion("AplicacionLis").isPrint());
		// ctrlAccesos has neither executor nor bean; the next test relies on this.
		BitAction ctrl = controlador.getAccion("ctrlAccesos");
		assertNull(ctrl.getExecutor());
		assertNull(ctrl.getBean());

		// Todo ejecutor del mapeo es una clase de acciones y toda clase de acciones tiene acción;
		// todo bean es un Data que se puede crear
		Properties mapeo = new Properties();
		// The same mapping resource the controller loads is read directly, so every key in it is
		// checked.
		try (InputStream is = BitController.class.getResourceAsStream(BitController.MAPEO)) {
			mapeo.load(is);
		}
		Set<String> ejecutores = new HashSet<>();
		for (String nombre : mapeo.stringPropertyNames()) {
			BitAction accion = controlador.getAccion(nombre);
			if (accion.getExecutor() != null) {
				// An executor's class name becomes its source path, e.g.
				// es.bralera.signatura.actions.certificado.CertificadoRaizSet →
				// src/main/java/es/bralera/signatura/actions/certificado/CertificadoRaizSet.java;
				// only the file name is kept.
				String fuente = "src/main/java/" + accion.getExecutor().replace('.', '/') + ".java";
				assertTrue(nombre + ": " + fuente, new File(fuente).isFile());
				ejecutores.add(new File(fuente).getName());
			}
			if (accion.getBean() != null) {
				// newInstance needs an accessible no-argument constructor.
				assertTrue(nombre, Class.forName(accion.getBean()).newInstance() instanceof Data);
			}
		}
		List<String> sinAccion = new ArrayList<>();
		// Each entry under ACCIONES is read as a subfolder of source files, compared by file name
		// alone.
		for (File carpeta : new File(ACCIONES).listFiles()) {
			for (String fuente : carpeta.list()) {
				if (!ejecutores.contains(fuente)) sinAccion.add(fuente);
			}
		}
		// Comparing the list's text makes a failure print the file names that have no action.
		assertEquals("[]", sinAccion.toString());
	}

	@Test
	public void accionSinEjecutorVaAlDestinoSalvoRespuestaYaEnviada() throws Exception {
		Servidor s = new Servidor();
		BitController controlador = new BitController();
		controlador.init(s.config);
		s.parametros.put("accion", "ctrlAccesos");
		s.atributos.put("accesos", new ArrayList<Object>());
		// With no executor, the controller forwards to the action's destination.
		controlador.doGet(s.request, s.response);
		// The preset attribute is still there after the forward.
		assertEquals("[/admin/ctrlAccesos.jsp]", s.destinos.toString());
		assertTrue(s.atributos.containsKey("accesos"));

		s.destinos.clear();
		// isCommitted now answers true, and the controller then asks for no dispatcher.
		s.enviada = true;
		controlador.doGet(s.request, s.response);
		assertEquals("[]", s.destinos.toString());
	}

	@Test
	public void erroresVanAErrorJspConLaExcepcion() throws Exception {
		// acción desconocida; fallo del ejecutor (sin ids), que lanza BitException; parámetro
		// que no se puede convertir, que se envuelve en BIT-CON001
		String[][] casos = { { "Inexistente", "BIT-CON001" }, { "PrioridadMetodoSet", "BIT-ACT001" },
				{ "CertificadoRaizSel", "BIT-CON001", "id", "x" } };
		for (String[] caso : casos) {
			// A fresh Servidor per case keeps destinos and the attributes from leaking between
			// cases.
			Servidor s = new Servidor();
			BitController controlador = new BitController();
			controlador.init(s.config);
			s.parametros.put("accion", caso[0]);
			if (caso.length > 2) s.parametros.put(caso[2], caso[3]);
			controlador.doPost(s.request, s.response);
			assertEquals(caso[0], "[/error/error.jsp]", s.destinos.toString());
			// The exception is read from the standard JSP error attribute.
			BitException bex = (BitException) s.atributos.get("javax.servlet.jsp.jspException");
			assertEquals(caso[0], caso[1], bex.getCode());
		}
	}

	@Test
	public void forwardConParametrosCodificadosYElUltimoValorGana() throws Exception {
		Servidor s = new Servidor();
		// The arguments are the base URL, the response and the context path.
		BitForward forward = new BitForward("/BitController?accion=CertificadoRaizSel", s.response, "/signatura");
		forward.setConfig(s.config);
		forward.setRequest(s.request);
		// "id" is added twice: the last value wins but keeps the first position, null becomes an
		// empty value, and + / = are encoded as %2B %2F %3D.
		forward.addParameter("id", "1");
		forward.addParameter("nombre", null);
		forward.addParameter("certificado", "a+b/c=");
		forward.addParameter("id", "2");
		forward.goUrl();
		// The dispatcher path has no context path in front of it.
		assertEquals("[/BitController?accion=CertificadoRaizSel&id=2&nombre=&certificado=a%2Bb%2Fc%3D]",
				s.destinos.toString());
	}

	@Test
	public void subidaDeCertificadoRaizReenviaAlControlador() throws Exception {
		// addProvider does nothing when Bouncy Castle is already registered, so running this test
		// twice is harmless.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair claves = kpg.generateKeyPair();
		// Issuer and subject are the same and BasicConstraints marks it as a CA, so it is accepted
		// as a root.
		X509Certificate ca = certificado(claves, "CN=CA Prueba", "CN=CA Prueba", true);

		Servidor s = subir(ca, "CertificadoRaizIns");
		assertEquals(1, s.destinos.size());
		String destino = s.destinos.get(0);
		assertTrue(destino, destino.startsWith("/BitController?"));
		Map<String, String> parametros = new HashMap<>();
		// The query is split on & and each pair on the first =, and each value is URL-decoded.
		for (String par : destino.substring(destino.indexOf('?') + 1).split("&")) {
			String[] nv = par.split("=", 2);
			parametros.put(nv[0], URLDecoder.decode(nv[1], "UTF-8"));
		}
		assertEquals("CertificadoRaizIns", parametros.get("accion"));
		// An empty id marks a new certificate.
		assertEquals("", parametros.get("id"));
		assertArrayEquals(ca.getEncoded(), Base64.decode(parametros.get("certificado")));
		// The file name is forwarded as the client sent it, backslashes and space included.
		assertEquals("C:\\certs\\ca prueba.cer", parametros.get("pathFichero"));
		assertEquals("CN=CA Prueba", parametros.get("subject"));
		assertEquals("S", parametros.get("activo"));

		// Un certificado de usuario (ni de CA ni autofirmado) no es un certificado raíz
		s = subir(certificado(claves, "CN=CA Prueba", "CN=Usuario", false), "CertificadoRaizIns");
		assertEquals("[/error/error.jsp]", s.destinos.toString());
		assertEquals("BIT-CER001", ((BitException) s.atributos.get("javax.servlet.jsp.jspException")).getCode());
	}

	private static X509Certificate certificado(KeyPair claves, String emisor, String titular, boolean ca) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// The serial comes from nanoTime, so the two certificates differ.
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		g.setIssuerDN(new X509Principal(emisor));
		g.setSubjectDN(new X509Principal(titular));
		// Validity runs from one hour (3600000 ms) before now to 24 hours (86400000 ms) after, so
		// the certificate is already valid when checked.
		g.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		g.setPublicKey(claves.getPublic());
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// Only CA certificates get the critical BasicConstraints with cA true.
		if (ca) g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		return g.generate(claves.getPrivate(), "BC");
	}

	/** Envía el certificado a CertificadoUpload en un formulario multipart */
	private static Servidor subir(X509Certificate cer, String accion) throws Exception {
		// Each part opens with "--" plus the boundary, and the body ends with the boundary
		// followed by "--".
		String limite = "----limite";
		ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
		String[][] campos = { { "accion", accion }, { "activo", "S" }, { "nombreCa", "CA Prueba" },
				{ "politicaCertificacion", "1.2.3" } };
		for (String[] campo : campos) {
			cuerpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campo[0] + "\"\r\n\r\n"
					+ campo[1] + "\r\n").getBytes("UTF-8"));
		}
		cuerpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"fichero\"; "
				+ "filename=\"C:\\certs\\ca prueba.cer\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		// The file part holds the raw DER bytes, followed by CRLF before the closing boundary.
		cuerpo.write(cer.getEncoded());
		cuerpo.write(("\r\n--" + limite + "--\r\n").getBytes("UTF-8"));

		Servidor s = new Servidor();
		// The boundary travels in the content type, which getHeader and getContentType both
		// return.
		s.tipo = "multipart/form-data; boundary=" + limite;
		s.cuerpo = cuerpo.toByteArray();
		CertificadoUpload subida = new CertificadoUpload();
		subida.init(s.config);
		subida.doPost(s.request, s.response);
		return s;
	}

	/**
	 * Petición, respuesta, config y contexto de servlet mínimos: parámetros y atributos en
	 * mapas, y las rutas de los RequestDispatcher pedidos en destinos.
	 */
	static class Servidor implements InvocationHandler {
		/**
		 * Insertion order is kept, so parameters are seen in the order the test puts them.
		 */
		final Map<String, String> parametros = new LinkedHashMap<>();
		final Map<String, Object> atributos = new HashMap<>();
		final List<String> destinos = new ArrayList<>();
		/**
		 * This value is what isCommitted answers.
		 */
		boolean enviada;
		String tipo;
		byte[] cuerpo;
		/**
		 * All proxies share this handler, so request and context attributes end up in the same
		 * map.
		 */
		final HttpServletRequest request = proxy(HttpServletRequest.class);
		final HttpServletResponse response = proxy(HttpServletResponse.class);
		final ServletConfig config = proxy(ServletConfig.class);

		<T> T proxy(Class<T> clase) {
			// Every proxy, including contexts and dispatchers made on demand, is answered by this
			// same object.
			return clase.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { clase }, this));
		}

		public Object invoke(Object proxy, Method m, Object[] a) {
			switch (m.getName()) {
			case "getParameter": return parametros.get(a[0]);
			// A parameter that is present gives a one-element array; an absent one gives null.
			case "getParameterValues": return parametros.containsKey(a[0]) ? new String[] { parametros.get(a[0]) } : null;
			case "getAttribute": return atributos.get(a[0]);
			case "setAttribute": atributos.put((String) a[0], a[1]); return null;
			case "getContextPath": return "/signatura";
			case "getCharacterEncoding": return "UTF-8";
			case "getMethod": return "POST";
			case "isCommitted": return enviada;
			case "getServletContext": return proxy(ServletContext.class);
			case "getServletName": return "prueba";
			// The path is recorded; forward and include on the returned dispatcher fall to the
			// default branch and do nothing.
			case "getRequestDispatcher": destinos.add((String) a[0]); return proxy(RequestDispatcher.class);
			case "getHeader": return "content-type".equalsIgnoreCase((String) a[0]) ? tipo : null;
			case "getContentType": return tipo;
			case "getContentLength": return cuerpo.length;
			case "getInputStream": return entrada(new ByteArrayInputStream(cuerpo));
			// Identity hashCode and equals let the proxies be used as keys or compared.
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == a[0];
			default:
				// Unhandled calls return zero or false for primitive types, since a null return
				// for a primitive makes the proxy throw NullPointerException.
				if (m.getReturnType() == boolean.class) return false;
				if (m.getReturnType() == int.class) return 0;
				if (m.getReturnType() == long.class) return 0L;
				return null;
			}
		}

		private static ServletInputStream entrada(final ByteArrayInputStream in) {
			return new ServletInputStream() {
				public int read() { return in.read(); }
				// read still returns -1 at the end of the bytes, even though isFinished always
				// answers false.
				public boolean isFinished() { return false; }
				public boolean isReady() { return true; }
				public void setReadListener(ReadListener l) { }
			};
		}
	}
}
