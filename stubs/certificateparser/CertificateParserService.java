/*
 * Stand-in for the remote certificate parsing service that
 * es.bralera.signatura.provider.impl.common.remote.CertificateParserRemoteClient posts to (the
 * service is not part of this project). It answers a POSTed DER certificate with the
 * <certificate-parse-response> XML the client reads, taking the values from the certificate
 * itself: names from the subject (CN, GIVENNAME, SURNAME), NIF from SERIALNUMBER (or, for a legal
 * person, from organizationIdentifier 2.5.4.97, SERIALNUMBER then being the responsible person's
 * NIF), validity dates, and, when the subject has a title (T), the civil servant fields: cargo = T,
 * localidad = L, centroDirectivo = OU, consejeria = O.
 * Run: java -cp <classpath> certificateparser.CertificateParserService <port>; URL
 * http://localhost:<port>/parse
 */
package certificateparser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

public class CertificateParserService implements HttpHandler {

	private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

	/** Starts the service on a port of localhost (0: any free port); its URL is .../parse. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/parse", new CertificateParserService());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("http://localhost:" + server.getAddress().getPort() + "/parse");
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			answer = parse(cert).getBytes("UTF-8");
		} catch (Exception e) {
			status = 400;
			answer = ("No es un certificado: " + e.getMessage()).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	static String parse(X509Certificate cert) throws Exception {
		X509Principal subject = PrincipalUtil.getSubjectX509Principal(cert);
		String commonName = value(subject, X509Name.CN);
		String givenName = value(subject, X509Name.GIVENNAME);
		String surname = value(subject, X509Name.SURNAME);
		String serialNumber = strip(value(subject, X509Name.SERIALNUMBER));
		String organizationIdentifier = strip(value(subject, new DERObjectIdentifier("2.5.4.97")));
		boolean juridica = organizationIdentifier != null;
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);

		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<certificate-parse-response>\n<certificate>\n");
		element(xml, "date-format", DATE_FORMAT);
		element(xml, "personaJuridica", String.valueOf(juridica));
		element(xml, "personaFisica", String.valueOf(!juridica));
		element(xml, "validSince", format.format(cert.getNotBefore()));
		element(xml, "validUntil", format.format(cert.getNotAfter()));
		element(xml, "nif", juridica ? organizationIdentifier : serialNumber);
		element(xml, "nifResponsable", juridica ? serialNumber : null);
		element(xml, "name", givenName != null ? givenName : commonName);
		element(xml, "apellidos", surname);
		element(xml, "fullName", givenName != null && surname != null ? givenName + " " + surname : commonName);
		element(xml, "commonName", commonName);
		String cargo = value(subject, X509Name.T);
		if (cargo != null) {
			element(xml, "cargo", cargo);
			element(xml, "localidad", value(subject, X509Name.L));
			element(xml, "centroDirectivo", value(subject, X509Name.OU));
			element(xml, "consejeria", value(subject, X509Name.O));
			element(xml, "subjectName", cert.getSubjectX500Principal().getName());
		}
		return xml.append("</certificate>\n</certificate-parse-response>\n").toString();
	}

	private static void element(StringBuffer xml, String name, String value) {
		if (value != null) {
			xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
		}
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String value(X509Principal principal, DERObjectIdentifier oid) {
		Vector values = principal.getValues(oid);
		return values.isEmpty() ? null : (String) values.get(0);
	}

	/** NIF without the ETSI EN 319 412-1 type and country prefix ("IDCES-"). */
	private static String strip(String value) {
		return value == null ? null : value.replaceFirst("^[A-Z]{5}-", "");
	}
}
