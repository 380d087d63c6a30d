/*
 * Checks how certificate-validation data is stored and read back through the DAOs and validators,
 * with an in-memory LDAP server and a temporary H2 directory. The class-level setup builds one
 * test CA, two end certificates and a CRL that revokes one of them, and publishes that CRL in the
 * directory. Those static fixtures are shared by all three tests, and they read them without
 * changing them. The last test also runs the MigrarCRLs tool in a child JVM. It then inspects the
 * same tables through plain SQL to see what the tool wrote.
 */
package es.bralera.signatura.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.bralera.signatura.ChildProcess;
import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.MetodoValidacionCRLData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.data.MetodoValidacionLDAPData;
import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.PeticionFiltroData;
import es.bralera.signatura.dominio.Tiempo;
import es.bralera.signatura.dominio.TipoMetodo;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.CertificadoFactory;
import es.bralera.signatura.utils.MigrarCRLs;
import es.bralera.signatura.validacion.CRL;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.CertificateValidator;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * Los datos de la validacion de certificados sobre el sustituto del driver de Oracle: raices y
 * metodos con su certificado en un CLOB, peticiones con su CRL (la ultima con ROWNUM), la
 * validacion contra la CRL de un directorio LDAP y la herramienta MigrarCRLs.
 */
public class BaseDatosValidacionTest {

	/**
	 * One hour in milliseconds (3600 × 1000 = 3,600,000); every validity window and request
	 * timestamp below is built from it.
	 */
	private static final long HORA = 3600L * 1000;

	/**
	 * Built once in preparar and only read afterwards; the CRL helper needs claveCA to exist
	 * before it is called.
	 */
	private static File dir;
	private static KeyPair claveCA;
	private static X509Certificate ca;
	private static X509Certificate valido;
	private static X509Certificate revocado;
	private static X509CRL crl;
	private static InMemoryDirectoryServer ldap;

	@BeforeClass
	public static void preparar() throws Exception {
		// A fresh directory for each run, so rows left by an earlier run can't change the counts
		// asserted later; the child process gets the same path.
		dir = Files.createTempDirectory("validacion-h2").toFile();
		System.setProperty("oracle.h2.dir", dir.getPath());
		// Registers the provider under the name "BC", which the certificate and CRL generators ask
		// for when signing.
		Security.addProvider(new BouncyCastleProvider());
		claveCA = par();
		// Self-signed CA: the same key pair is both subject and issuer, with serial 1; the two end
		// certificates get serials 2 and 3.
		ca = certificado(1, "CN=CA Prueba, O=Prueba", claveCA, claveCA, true);
		valido = certificado(2, "CN=Valido, O=Prueba", par(), claveCA, false);
		revocado = certificado(3, "CN=Revocado, O=Prueba", par(), claveCA, false);
		// The shared CRL revokes only serial 3, so valido passes and revocado fails against it.
		crl = crl(revocado.getSerialNumber());

		// Directorio con la CRL de la CA; lectura con usuario y clave
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Prueba");
		// With no schema, the directory accepts the certificationAuthority entry and its binary
		// CRL attribute without schema checks.
		config.setSchema(null);
		// The only bind identity the directory accepts; methods using the password "mala" fail to
		// bind.
		config.addAdditionalBindCredentials("cn=lector,o=Prueba", "clave");
		ldap = new InMemoryDirectoryServer(config);
		ldap.add(new Entry("o=Prueba", new Attribute("objectClass", "top", "organization"), new Attribute("o", "Prueba")));
		ldap.add(new Entry("cn=CA Prueba,o=Prueba", new Attribute("objectClass", "top", "applicationProcess", "certificationAuthority"),
				new Attribute("cn", "CA Prueba"), new Attribute("certificateRevocationList;binary", crl.getEncoded())));
		// An entry with no CRL attribute, used for the CRL_INVALIDA case.
		ldap.add(new Entry("cn=Sin CRL,o=Prueba", new Attribute("objectClass", "top", "applicationProcess"), new Attribute("cn", "Sin CRL")));
		// Listens on a port chosen at start; metodoLdap reads it back with getListenPort.
		ldap.startListening();
	}

	@AfterClass
	public static void pararLdap() {
		// Closes open client connections as well as the listener.
		ldap.shutDown(true);
	}

	private static KeyPair par() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// 1024-bit RSA keeps key generation quick for test keys.
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/**
	 * The issuer DN is always the test CA's name, even for the self-signed CA, so every
	 * certificate chains to ca. Validity runs from one day ago to a year ahead; only CA
	 * certificates get the critical BasicConstraints(cA=true) extension.
	 */
	private static X509Certificate certificado(long serie, String dn, KeyPair sujeto, KeyPair emisor, boolean esCA) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serie));
		gen.setIssuerDN(new X500Principal("CN=CA Prueba, O=Prueba"));
		gen.setSubjectDN(new X500Principal(dn));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 24 * HORA));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * 24 * HORA));
		gen.setPublicKey(sujeto.getPublic());
		gen.setSignatureAlgorithm("SHA1WithRSA");
		if (esCA) {
			gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		}
		return gen.generate(emisor.getPrivate(), "BC");
	}

	/**
	 * With no arguments this gives a valid CRL with no entries, as used for nuevaCrl. thisUpdate
	 * is one hour ago and nextUpdate one day ahead, so validation treats it as current. Each
	 * listed serial is revoked one hour ago with reason keyCompromise, and the CRL is signed with
	 * the CA key.
	 */
	private static X509CRL crl(BigInteger... revocados) throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(new X500Principal("CN=CA Prueba, O=Prueba"));
		gen.setThisUpdate(new Date(System.currentTimeMillis() - HORA));
		gen.setNextUpdate(new Date(System.currentTimeMillis() + 24 * HORA));
		gen.setSignatureAlgorithm("SHA1WithRSA");
		for (BigInteger serie : revocados) {
			gen.addCRLEntry(serie, new Date(System.currentTimeMillis() - HORA), CRLReason.keyCompromise);
		}
		return gen.generate(claveCA.getPrivate(), "BC");
	}

	private static String hash(X509CRL x509crl) throws Exception {
		// Base64 of the SHA-1 digest of the DER bytes; the queries below use this value as
		// COS_CODIGO in SIG_CRLOCSP and PET_CODCOS in SIG_PETICI.
		return Base64.encodeBytes(MessageDigest.getInstance("SHA-1").digest(x509crl.getEncoded()));
	}

	/** The text of a CLOB column as stored, read by its row's code. */
	private static String columna(String sql, Object codigo) throws Exception {
		// The row must exist, since the result of rs.next() is not checked. The connection is
		// returned through BitEjb in finally, even if the query throws.
		Connection con = BitEjb.getConnection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setObject(1, codigo);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		} finally {
			BitEjb.closeConnection(con, null);
		}
	}

	/**
	 * The entry is appended after the host and port as the URL path, so callers pass it
	 * URL-encoded and may add "?attribute". A null clave is used with autenticado set to false for
	 * anonymous reads. The cache time is one hour.
	 */
	private static MetodoValidacionLDAPData metodoLdap(String entrada, String clave) {
		MetodoValidacionLDAPData met = new MetodoValidacionLDAPData();
		met.setIdTipoMetodo(TipoMetodo.TIPOMET_LDAP.getCodigoLOV());
		met.setUrl("ldap://localhost:" + ldap.getListenPort() + "/" + entrada);
		met.setAutenticado(true);
		met.setUsuario("cn=lector,o=Prueba");
		met.setPassword(clave);
		met.setIdUnidadTiempo(Tiempo.TIEMPO_HORA.getCodigoLOV());
		met.setNumeroUnidadesTiempo(new Integer(1));
		met.setActivo(true);
		return met;
	}

	/**
	 * Stores a request and its CRL through the DAO and returns the same object, so the caller can
	 * compare it with later reads. The URL is fixed and not used by the assertions.
	 */
	private static PeticionData peticion(Integer idMetodo, Integer idCer, String serie, Timestamp fecha, X509CRL x509crl) throws Exception {
		PeticionData pet = new PeticionData();
		pet.setIdMetodo(idMetodo);
		pet.setIdCertificado(idCer);
		pet.setNumeroSerie(serie);
		pet.setUrl("http://localhost/ca.crl");
		pet.setFecha(fecha);
		pet.setValido(true);
		CRL c = new CRL();
		c.setX509CRL(x509crl);
		pet.setCrl(c);
		PeticionDAO.getDAO().insPeticion(pet);
		return pet;
	}

	@Test
	public void raizYMetodosConSuCertificadoEnUnClob() throws Exception {
		CertificadoRaizData cer = new CertificadoRaizData();
		cer.setNombreCa("CA Prueba");
		cer.setCertificado(ca);
		cer.setActivo(true);
		cer.setSubject(ca.getSubjectX500Principal().getName());
		cer.setFechaDesde(new Timestamp(ca.getNotBefore().getTime()));
		cer.setFechaHasta(new Timestamp(ca.getNotAfter().getTime()));
		Integer idCer = CertificadoRaizDAO.getDAO().insCertificadoRaiz(cer);
		CertificadoRaizData leido = CertificadoRaizDAO.getDAO().getCertificadoRaiz(idCer);
		// The certificate and the name must survive the insert and the read back unchanged.
		assertEquals(ca, leido.getCertificado());
		assertEquals("CA Prueba", leido.getNombreCa());
		// The certificate's text is written from the CLOB's first position.
		assertEquals(Base64.encodeBytes(ca.getEncoded()), columna("select CER_CERTIF from SIG_CERROT where CER_CODIGO = ?", idCer));
		assertTrue(leido.isActivo());

		MetodoValidacionCRLData metCrl = new MetodoValidacionCRLData();
		metCrl.setIdTipoMetodo(TipoMetodo.TIPOMET_CRL.getCodigoLOV());
		metCrl.setUrl("https://localhost:8443/ca.crl");
		// For a CRL method, the HTTPS server certificate is kept in MET_CERTIF, as the column
		// check two lines down shows.
		metCrl.setHttpsCertificate(ca);
		metCrl.setIdUnidadTiempo(Tiempo.TIEMPO_DIA.getCodigoLOV());
		metCrl.setNumeroUnidadesTiempo(new Integer(2));
		metCrl.setActivo(true);
		Integer idCrl = MetodoValidacionDAO.getDAO().insMetodoValidacion(metCrl);
		MetodoValidacionData leidoCrl = MetodoValidacionDAO.getDAO().getMetodoValidacion(idCrl);
		assertTrue(leidoCrl instanceof MetodoValidacionCRLData);
		assertEquals(ca, ((MetodoValidacionCRLData) leidoCrl).getHttpsCertificate());
		assertEquals(new Integer(2), leidoCrl.getNumeroUnidadesTiempo());
		assertEquals(Base64.encodeBytes(ca.getEncoded()), columna("select MET_CERTIF from SIG_METODO where MET_CODIGO = ?", idCrl));

		// Un metodo LDAP no lleva certificado: su CLOB queda vacio
		Integer idLdap = MetodoValidacionDAO.getDAO().insMetodoValidacion(metodoLdap("cn=CA Prueba,o=Prueba", "clave"));
		MetodoValidacionData leidoLdap = MetodoValidacionDAO.getDAO().getMetodoValidacion(idLdap);
		assertTrue(leidoLdap instanceof MetodoValidacionLDAPData);
		assertTrue(leidoLdap.isAutenticado());
		assertEquals("cn=lector,o=Prueba", leidoLdap.getUsuario());
	}

	@Test
	public void validacionContraLaCrlDelDirectorioLdap() throws Exception {
		// %20 encodes the space in "CA Prueba"; the read of the CRL depends on the decoded DN.
		MetodoValidacionLDAPData met = metodoLdap("cn=CA%20Prueba,o=Prueba", "clave");
		CertificadoX509 raiz = new CertificadoX509(ca);
		CertificadoX509 bueno = new CertificadoX509(valido);
		// Each method here yields at least one validator, and only the first is exercised.
		CertificateValidator servidor = met.getCertificateValidators(bueno)[0];
		servidor.validate(bueno, raiz);
		assertEquals(Boolean.TRUE, servidor.getResultadoValidacion().getValido());
		// La CRL leida queda en la peticion que se guarda en la cache
		PeticionData pet = met.creaPeticion(servidor, bueno, new Integer(7));
		assertEquals(crl, pet.getCrl().getX509CRL());
		assertTrue(pet.isValido());

		CertificadoX509 malo = new CertificadoX509(revocado);
		servidor = met.getCertificateValidators(malo)[0];
		servidor.validate(malo, raiz);
		ResultadoValidacionCertificado resultado = servidor.getResultadoValidacion();
		assertEquals(Boolean.FALSE, resultado.getValido());
		// The cause is compared by its code, so any exception carrying CERTIFICADO_REVOCADO
		// passes.
		assertEquals(ResultadoValidacionCertificado.CERTIFICADO_REVOCADO.getCode(),
				ResultadoValidacionCertificado.getCodigoCausa(resultado.getCausaNoValido()));

		// Atributo en la URL y acceso anonimo
		MetodoValidacionLDAPData anonimo = metodoLdap("cn=CA%20Prueba,o=Prueba?certificateRevocationList;binary", null);
		anonimo.setAutenticado(false);
		servidor = anonimo.getCertificateValidators(bueno)[0];
		servidor.validate(bueno, raiz);
		assertEquals(Boolean.TRUE, servidor.getResultadoValidacion().getValido());

		// Clave erronea: el directorio no es accesible; entrada sin CRL: la CRL no es valida
		String[][] fallos = {{"cn=CA%20Prueba,o=Prueba", "mala"}, {"cn=Sin%20CRL,o=Prueba", "clave"}};
		// The causes are matched by index to the entries in fallos, and assertSame requires the
		// exact constant instance.
		BitException[] causas = {ResultadoValidacionCertificado.URL_INVALIDA, ResultadoValidacionCertificado.CRL_INVALIDA};
		for (int i = 0; i < fallos.length; i++) {
			try {
				metodoLdap(fallos[i][0], fallos[i][1]).getCertificateValidators(bueno)[0].validate(bueno, raiz);
				// fail throws an AssertionError, which the BitException catch does not intercept,
				// so a validation that succeeds ends the test.
				fail("validado sin CRL: " + fallos[i][0]);
			} catch (BitException bex) {
				assertSame(causas[i], bex.getCausa());
			}
		}
	}

	@Test
	public void peticionesConSuCrlYLaUltimaConRownumYMigrarCRLs() throws Exception {
		// These ids need not match real root or method rows; the requests are only filtered by
		// them.
		Integer idCer = new Integer(41);
		Integer idMet = new Integer(42);
		String serie = valido.getSerialNumber().toString();
		peticion(idMet, idCer, serie, new Timestamp(System.currentTimeMillis() - 2 * HORA), crl);
		X509CRL otraCrl = crl(revocado.getSerialNumber(), BigInteger.valueOf(99));
		// This one is timed one hour ago, later than the two-hour-old request, so it is the one
		// the filter must return for certificate 41.
		PeticionData reciente = peticion(idMet, idCer, serie, new Timestamp(System.currentTimeMillis() - HORA), otraCrl);
		// La misma CRL se guarda una sola vez
		peticion(idMet, new Integer(43), serie, new Timestamp(System.currentTimeMillis() - 3 * HORA), crl);

		PeticionFiltroData filtro = new PeticionFiltroData();
		filtro.setIdCertificado(idCer);
		filtro.setNumeroSerie(serie);
		filtro.setLeerCrl(true);
		// Two requests match id 41 and the serial; the later one (reciente, with otraCrl) must
		// come back.
		PeticionData ultima = PeticionDAO.getDAO().getPeticionFiltro(filtro);
		assertEquals(reciente.getId(), ultima.getId());
		assertEquals(otraCrl, ultima.getCrl().getX509CRL());
		assertEquals(Base64.encodeBytes(otraCrl.getEncoded()), columna("select COS_DATA from SIG_CRLOCSP where COS_CODIGO = ?", hash(otraCrl)));
		filtro.setIdCertificado(new Integer(43));
		assertEquals(crl, PeticionDAO.getDAO().getPeticionFiltro(filtro).getCrl().getX509CRL());
		filtro.setNumeroSerie("0");
		// No request has serial "0", so the filter returns null rather than throwing.
		assertNull(PeticionDAO.getDAO().getPeticionFiltro(filtro));

		// Peticiones antiguas con la CRL en PET_CRL: una ya guardada, una nueva y una sin CRL
		X509CRL nuevaCrl = crl();
		// Covers three cases: a CRL already in SIG_CRLOCSP, one not yet stored, and a null
		// PET_CRL.
		String[] pendientes = {Base64.encodeBytes(crl.getEncoded()), Base64.encodeBytes(nuevaCrl.getEncoded()), null};
		Connection con = BitEjb.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("insert into SIG_PETICI (PET_CODIGO, PET_CODMET, PET_CODCER, PET_NUMSER, PET_FECHA, PET_VALIDO, PET_CRL) values (?, ?, ?, ?, ?, 'S', ?)");
			for (int i = 0; i < pendientes.length; i++) {
				// Codes 9001 to 9003 match the -firstPeticiId and -lastPeticiId range given to the
				// tool.
				ps.setInt(1, 9001 + i);
				ps.setInt(2, idMet.intValue());
				ps.setInt(3, idCer.intValue());
				ps.setString(4, serie);
				// Ten hours old, earlier than every request above, so these rows can't become the
				// latest for certificate 41.
				ps.setTimestamp(5, new Timestamp(System.currentTimeMillis() - 10 * HORA));
				ps.setString(6, pendientes[i]);
				ps.executeUpdate();
			}
			ps.close();
		} finally {
			BitEjb.closeConnection(con, null);
		}

		// A separate JVM with the same classpath and the same oracle.h2.dir, so the tool sees the
		// rows inserted here. The server, port and SID arguments are passed as the tool's command
		// line requires. The tool's output is used as the assertion message so a failure shows its
		// log.
		ChildProcess migrar = ChildProcess.run(Collections.<String, String>emptyMap(), "", ChildProcess.jdkTool("java"),
				"-Doracle.h2.dir=" + dir.getPath(), "-cp", System.getProperty("java.class.path"), MigrarCRLs.class.getName(),
				"-server", "localhost", "-port", "1521", "-sid", "signatura", "-user", "sa", "-pass", "",
				"-firstPeticiId", "9001", "-lastPeticiId", "9003");
		assertEquals(migrar.output, 0, migrar.exitCode);
		assertTrue(migrar.output, migrar.output.contains("NO_DATA"));
		assertTrue(migrar.output, migrar.output.trim().endsWith("commit"));

		con = BitEjb.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("select PET_CODCOS from SIG_PETICI where PET_CODIGO = ?");
			// 9001 must point at the existing crl row, 9002 at the newly stored nuevaCrl, and
			// 9003, which had no CRL, stays null.
			String[] esperados = {hash(crl), hash(nuevaCrl), null};
			for (int i = 0; i < esperados.length; i++) {
				ps.setInt(1, 9001 + i);
				ResultSet rs = ps.executeQuery();
				assertTrue(rs.next());
				assertEquals(esperados[i], rs.getString(1));
			}
			ps.close();
			ps = con.prepareStatement("select COS_DATA from SIG_CRLOCSP where COS_CODIGO = ?");
			ps.setString(1, hash(nuevaCrl));
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			// Compared as DER bytes after decoding the CLOB back into a CRL.
			assertArrayEquals(nuevaCrl.getEncoded(), CertificadoFactory.clobToCrl(rs.getClob(1)).getEncoded());
			ps.close();
			ps = con.prepareStatement("select count(*) from SIG_CRLOCSP");
			rs = ps.executeQuery();
			rs.next();
			// Three rows: crl (shared by three requests and migrated row 9001), otraCrl, and
			// nuevaCrl. A duplicate CRL would raise the count.
			assertEquals(3, rs.getInt(1));
			ps.close();
		} finally {
			BitEjb.closeConnection(con, null);
		}
	}
}
