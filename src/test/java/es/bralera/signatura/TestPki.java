package es.bralera.signatura;

import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.HTTPUnauthenticatedRFC3161UrlSelladoData;
import es.bralera.signatura.data.MetodoUsoData;
import es.bralera.signatura.data.MetodoUsoListadoData;
import es.bralera.signatura.data.MetodoValidacionCRLData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.data.MetodoValidacionLDAPData;
import es.bralera.signatura.data.MetodoValidacionOCSPData;
import es.bralera.signatura.data.UrlSelladoData;
import es.bralera.signatura.dominio.Tiempo;
import es.bralera.signatura.dominio.TipoMetodo;
import es.bralera.signatura.ejb.Gestion;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.ejb.GestionHome;
import es.bralera.signatura.utils.CertificadoFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * The test PKI of the server tests: made once per test JVM with BouncyCastle, installed in the
 * started server ({@link #get()}), or in a server started by hand ({@link #main}).
 * <p>
 * A root CA (a new "CN=CA Pruebas Signatura &lt;n&gt;" each time) issues a good, a revoked and an
 * expired end certificate and the certificates of the TSA, the OCSP responder, the validator (its
 * signed answers) and the OCSP requester; its CRL revokes the revoked one. Installing it:
 * <ul>
 * <li>writes into the server's data/keys the files SIG_CONFIG names: tsa.p12, ocsp.p12,
 * validador.p12 and ocsprequest.p12 (PKCS12, password {@link #PASSWORD}, the key with its
 * chain), ca.cer and ca.crl (DER);
 * <li>serves the CRL from this JVM over http (http://localhost:&lt;port&gt;/ca.crl) and from an
 * LDAP directory (UnboundID's in-memory server, entry cn=ca,o=Signatura);
 * <li>registers through the Gestion EJB the root with one validation method for each use, the
 * use picking the kind of method: DESARROLLO/FIRMA ({@link #USO_CRL}) the CRL over http, which
 * OCSPResponder and the TSA certificate's validation (ENTORNO_CUSTODIA + FIRMA) use;
 * DESARROLLO/AUTENTIC ({@link #USO_OCSP}) the server's OCSPResponder, with signed requests;
 * PRODUCCION/FIRMA ({@link #USO_LDAP}) the directory; PRODUCCION/AUTENTIC
 * ({@link #USO_RESPALDO}) first a CRL URL that answers 404, then the directory;
 * <li>makes the server's TimestampServlet the first time stamping URL (GestionCustodia).
 * </ul>
 * The end certificates, with their keys, are offered to the tests that sign documents.
 */
public final class TestPki {

	/** Password of the keystores and of their keys */
	public static final String PASSWORD = "changeit";

	/** Uses ({entorno, proposito}) validated with the CRL, OCSP and LDAP methods */
	public static final String[] USO_CRL = {"DESARROLLO", "FIRMA"};
	/**
	 * Each pair is {entorno, proposito}, read by metodo as uso[0] and uso[1].
	 */
	public static final String[] USO_OCSP = {"DESARROLLO", "AUTENTIC"};
	public static final String[] USO_LDAP = {"PRODUCCION", "FIRMA"};
	/** Use whose first method (a missing CRL) fails and whose second one (LDAP) validates */
	public static final String[] USO_RESPALDO = {"PRODUCCION", "AUTENTIC"};

	/**
	 * One day in ms; 24L keeps the products in long, e.g. 3650 * DIA.
	 */
	private static final long DIA = 24L * 3600 * 1000;
	private static TestPki pki;

	/** The root CA's certificate and its CRL */
	public final X509Certificate raiz;
	public final X509CRL crl;
	/** Valid, revoked (in the CRL) and expired end certificates, with their keys and chains */
	public final KeyStore.PrivateKeyEntry valido;
	public final KeyStore.PrivateKeyEntry revocado;
	public final KeyStore.PrivateKeyEntry caducado;
	/** The TSA's key and certificate (tsa.p12) */
	public final KeyStore.PrivateKeyEntry tsa;
	/** The root's id in SIG_CERROT, once installed */
	public Integer idRaiz;
	/** URLs of the CRL over http and in the directory, once installed */
	public String urlCrl;
	public String urlLdap;

	private final KeyStore.PrivateKeyEntry ocsp;
	private final KeyStore.PrivateKeyEntry validador;
	private final KeyStore.PrivateKeyEntry peticionOcsp;

	/** The PKI of the started server (TestServer), made and installed once per test JVM. */
	public static synchronized TestPki get() throws Exception {
		// pki is set only after instalar succeeds, so a failed install is retried on the next
		// call.
		if (pki == null) {
			TestServer server = TestServer.get();
			TestPki nueva = new TestPki();
			nueva.instalar(server.folder, server.url(""), server.remoteContext());
			pki = nueva;
		}
		return pki;
	}

	/**
	 * Installs a new PKI in a server started by hand and keeps serving its CRL (http and LDAP)
	 * until stopped: arguments, the server's working folder and its URL (default "." and
	 * http://localhost:8080/signatura).
	 */
	public static void main(String[] args) throws Exception {
		File carpeta = new File(args.length > 0 ? args[0] : ".");
		String url = args.length > 1 ? args[1] : "http://localhost:8080/signatura";
		Properties properties = new Properties();
		properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
		properties.put(Context.PROVIDER_URL, url.substring(0, url.lastIndexOf('/')) + "/tomee/ejb");
		TestPki nueva = new TestPki();
		nueva.instalar(carpeta, url, new InitialContext(properties));
		System.out.println("Raiz " + nueva.raiz.getSubjectX500Principal() + " (SIG_CERROT " + nueva.idRaiz + "), claves en "
				+ new File(carpeta, "data/keys").getAbsolutePath() + ", CRL en " + nueva.urlCrl + " y " + nueva.urlLdap
				+ ". Ctrl+C para terminar.");
		// Never returns, so the JVM and the CRL servers stay up until it is killed.
		Thread.currentThread().join();
	}

	private TestPki() throws Exception {
		// A provider already installed is left as it is.
		Security.addProvider(new BouncyCastleProvider());
		long ahora = System.currentTimeMillis();
		KeyPair claveRaiz = par();
		// The time in the CN makes every new root's subject distinct from earlier ones in the same
		// server.
		X500Principal nombreRaiz = new X500Principal("CN=CA Pruebas Signatura " + ahora + ", O=Signatura, C=ES");
		// The root is serial 1 and end certificates are 2 to 8, unique under this issuer; the CRL
		// revokes serial 3.
		X509V3CertificateGenerator gen = generador(1, nombreRaiz, nombreRaiz, claveRaiz, ahora - DIA, ahora + 3650 * DIA);
		// A critical cA flag plus keyCertSign and cRLSign let the root sign both certificates and
		// the CRL.
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		raiz = gen.generate(claveRaiz.getPrivate(), "BC");

		// entrada reads raiz, so every entry must be made after raiz is assigned.
		valido = entrada(claveRaiz, 2, "Valido", ahora - DIA, ahora + 365 * DIA, null);
		revocado = entrada(claveRaiz, 3, "Revocado", ahora - DIA, ahora + 365 * DIA, null);
		// From two years ago to one year ago: expired now, yet signed by the same root.
		caducado = entrada(claveRaiz, 4, "Caducado", ahora - 730 * DIA, ahora - 365 * DIA, null);
		tsa = entrada(claveRaiz, 5, "TSA", ahora - DIA, ahora + 3650 * DIA, KeyPurposeId.id_kp_timeStamping);
		ocsp = entrada(claveRaiz, 6, "OCSP", ahora - DIA, ahora + 3650 * DIA, null);
		validador = entrada(claveRaiz, 7, "Validador", ahora - DIA, ahora + 3650 * DIA, null);
		peticionOcsp = entrada(claveRaiz, 8, "Peticion OCSP", ahora - DIA, ahora + 3650 * DIA, null);

		X509V2CRLGenerator genCrl = new X509V2CRLGenerator();
		genCrl.setIssuerDN(nombreRaiz);
		// thisUpdate an hour back, nextUpdate 30 days ahead.
		genCrl.setThisUpdate(new Date(ahora - 3600 * 1000));
		genCrl.setNextUpdate(new Date(ahora + 30 * DIA));
		genCrl.setSignatureAlgorithm("SHA256WithRSA");
		// Revoked by serial, one hour ago, for key compromise.
		genCrl.addCRLEntry(certificado(revocado).getSerialNumber(), new Date(ahora - 3600 * 1000), CRLReason.keyCompromise);
		crl = genCrl.generate(claveRaiz.getPrivate(), "BC");
	}

	/** The certificate of an entry (valido, revocado, caducado, tsa). */
	public static X509Certificate certificado(KeyStore.PrivateKeyEntry entrada) {
		return (X509Certificate) entrada.getCertificate();
	}

	private static KeyPair par() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static X509V3CertificateGenerator generador(long serie, X500Principal emisor, X500Principal sujeto, KeyPair claves, long desde, long hasta) {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serie));
		gen.setIssuerDN(emisor);
		gen.setSubjectDN(sujeto);
		gen.setNotBefore(new Date(desde));
		gen.setNotAfter(new Date(hasta));
		gen.setPublicKey(claves.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSA");
		return gen;
	}

	/** An end certificate of the root, with its key; a TSA's has the critical extended key usage. */
	private KeyStore.PrivateKeyEntry entrada(KeyPair claveRaiz, long serie, String nombre, long desde, long hasta, KeyPurposeId uso) throws Exception {
		// The issuer name is the root's subject; the key pair is new for each entry.
		KeyPair claves = par();
		X509V3CertificateGenerator gen = generador(serie, raiz.getSubjectX500Principal(),
				new X500Principal("CN=" + nombre + ", O=Signatura, C=ES"), claves, desde, hasta);
		if (uso != null) {
			gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(uso));
		}
		X509Certificate certificado = gen.generate(claveRaiz.getPrivate(), "BC");
		return new KeyStore.PrivateKeyEntry(claves.getPrivate(), new Certificate[] {certificado, raiz});
	}

	/**
	 * Writes the keys and root files, serves the CRL, registers root, validation methods,
	 * priorities and the sealing URL.
	 */
	private void instalar(File carpeta, String urlServidor, Context contexto) throws Exception {
		File claves = new File(carpeta, "data/keys");
		claves.mkdirs();
		guardar(new File(claves, "tsa.p12"), tsa);
		guardar(new File(claves, "ocsp.p12"), ocsp);
		guardar(new File(claves, "validador.p12"), validador);
		guardar(new File(claves, "ocsprequest.p12"), peticionOcsp);
		Files.write(new File(claves, "ca.cer").toPath(), raiz.getEncoded());
		Files.write(new File(claves, "ca.crl").toPath(), crl.getEncoded());
		// Sets urlCrl and urlLdap, which the registrations below read, so it must run first.
		servirCrl();

		Gestion gestion = ((GestionHome) PortableRemoteObject.narrow(contexto.lookup("GestionRemoteHome"), GestionHome.class)).create();
		CertificadoRaizData cer = new CertificadoRaizData();
		// El subject como lo lee el servidor (BouncyCastle), que es el emisor de sus certificados
		String subject = CertificadoFactory.getCertificate(raiz.getEncoded()).getSubjectDN().getName();
		cer.setNombreCa(subject);
		cer.setSubject(subject);
		cer.setCertificado(raiz);
		cer.setActivo(true);
		cer.setFechaDesde(new Timestamp(raiz.getNotBefore().getTime()));
		cer.setFechaHasta(new Timestamp(raiz.getNotAfter().getTime()));
		idRaiz = gestion.insCertificadoRaiz(cer);

		MetodoValidacionCRLData metCrl = new MetodoValidacionCRLData();
		gestion.insMetodoValidacion(metodo(metCrl, TipoMetodo.TIPOMET_CRL, urlCrl, USO_CRL), idRaiz);
		MetodoValidacionOCSPData metOcsp = new MetodoValidacionOCSPData();
		metOcsp.setOcspCertificate((X509Certificate) ocsp.getCertificate());
		// Signed with alias "peticion", which guardar gives only to ocsprequest.p12.
		metOcsp.setFirmadaPeticion(true);
		metOcsp.setAliasKey("peticion");
		metOcsp.setPasswordKey(PASSWORD);
		metOcsp.setRequestorName(certificado(peticionOcsp).getSubjectX500Principal().getName());
		gestion.insMetodoValidacion(metodo(metOcsp, TipoMetodo.TIPOMET_OCSP, urlServidor + "/ocsp", USO_OCSP), idRaiz);
		// El directorio para los dos usos de PRODUCCION; en AUTENTIC, despues de una CRL que no existe
		Integer idLdap = gestion.insMetodoValidacion(metodo(new MetodoValidacionLDAPData(), TipoMetodo.TIPOMET_LDAP, urlLdap,
				new String[] {"PRODUCCION", ""}), idRaiz);
		gestion.insMetodoValidacion(metodo(new MetodoValidacionCRLData(), TipoMetodo.TIPOMET_CRL,
				urlCrl.replace("ca.crl", "no-existe.crl"), USO_RESPALDO), idRaiz);
		// LDAP gets priority 2 and every other method 1, so in USO_RESPALDO the missing CRL is
		// tried before the directory.
		MetodoUsoListadoData prioridades = gestion.getListaMetodoUso(idRaiz, true);
		for (int i = 0; i < prioridades.getNumeroFilas(); i++) {
			MetodoUsoData metodoUso = (MetodoUsoData) prioridades.getData(i);
			// equals, not ==: ids are Integer objects.
			metodoUso.setValor(idLdap.equals(metodoUso.getMetodo().getId()) ? 2 : 1);
		}
		gestion.setPrioridadesMetodoUso(prioridades, idRaiz);

		GestionCustodia gestionCustodia = ((GestionCustodiaHome) PortableRemoteObject.narrow(
				contexto.lookup("GestionCustodiaRemoteHome"), GestionCustodiaHome.class)).create();
		UrlSelladoData urlSellado = new HTTPUnauthenticatedRFC3161UrlSelladoData();
		urlSellado.setNombre(urlServidor + "/timestamp");
		urlSellado.setActiva(true);
		// A URL of the same name from an earlier install is deleted before the insert.
		gestionCustodia.delUrlSellado(urlSellado);
		gestionCustodia.insUrlSellado(urlSellado);
	}

	private static MetodoValidacionData metodo(MetodoValidacionData met, TipoMetodo tipo, String url, String[] uso) {
		met.setIdTipoMetodo(tipo.getCodigoLOV());
		met.setUrl(url);
		met.setDescripcion(tipo.getCodigoLOV() + " de pruebas");
		met.setIdEntorno(uso[0]);
		met.setIdProposito(uso[1]);
		met.setIdUnidadTiempo(Tiempo.TIEMPO_HORA.getCodigoLOV());
		met.setNumeroUnidadesTiempo(new Integer(1));
		met.setActivo(true);
		return met;
	}

	/**
	 * The key is stored with its chain; the same password protects key and file.
	 */
	private static void guardar(File fichero, KeyStore.PrivateKeyEntry entrada) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		// "peticion" must match setAliasKey in instalar; every other file uses "clave".
		ks.setKeyEntry(fichero.getName().equals("ocsprequest.p12") ? "peticion" : "clave", entrada.getPrivateKey(),
				PASSWORD.toCharArray(), entrada.getCertificateChain());
		try (OutputStream out = new FileOutputStream(fichero)) {
			ks.store(out, PASSWORD.toCharArray());
		}
	}

	/** The CRL over http (a JDK HttpServer) and in an in-memory LDAP directory, on free ports. */
	private void servirCrl() throws Exception {
		// Port 0: a free port, read back for urlCrl.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		byte[] der = crl.getEncoded();
		http.createContext("/ca.crl", intercambio -> {
			intercambio.getResponseHeaders().add("Content-Type", "application/pkix-crl");
			intercambio.sendResponseHeaders(200, der.length);
			intercambio.getResponseBody().write(der);
			intercambio.close();
		});
		http.start();
		urlCrl = "http://localhost:" + http.getAddress().getPort() + "/ca.crl";

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Signatura");
		// A null schema turns off schema checks, so these object classes and the ;binary attribute
		// are accepted.
		config.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		// The base entry must exist before its child.
		ldap.add(new Entry("o=Signatura", new Attribute("objectClass", "top", "organization"), new Attribute("o", "Signatura")));
		ldap.add(new Entry("cn=ca,o=Signatura", new Attribute("objectClass", "top", "applicationProcess", "certificationAuthority"),
				new Attribute("cn", "ca"), new Attribute("certificateRevocationList;binary", der)));
		ldap.startListening();
		// The URL names the entry that holds the DER CRL.
		urlLdap = "ldap://localhost:" + ldap.getListenPort() + "/cn=ca,o=Signatura";
	}
}
