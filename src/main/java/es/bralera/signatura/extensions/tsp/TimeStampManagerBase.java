package es.bralera.signatura.extensions.tsp;

import es.bralera.signatura.api.ServiceProviderException;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.tsp.TimeStampManagerInterface;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Gestor de sellos de tiempo por defecto: pide el sello (RFC 3161, resumen SHA-1 de los datos,
 * con nonce y el certificado de la TSA) por HTTP al servicio de sellado de la configuración
 * (timestamp.url) y comprueba que la respuesta corresponde a la petición.
 */
public class TimeStampManagerBase implements TimeStampManagerInterface {

	protected ServiceProviderInterface serviceProvider = null;

	public TimeStampManagerBase(ServiceProviderInterface serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public TimeStampToken getTimeStamp(byte[] data) throws ServiceProviderException {
		String url = serviceProvider.getSignaturaProperties().getTimestampURL();
		try {
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			// Asks the TSA to put its certificate in the token, so the token can be checked
			// without looking the certificate up elsewhere.
			generator.setCertReq(true);
			// The imprint must be SHA-1 to match the TSPAlgorithms.SHA1 named in the request;
			// changing one means changing both.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
			// A fresh random nonce per request; validate compares it with the reply, so a reply to
			// another request is refused.
			TimeStampRequest request = generator.generate(TSPAlgorithms.SHA1, digest,
					BigInteger.valueOf(new SecureRandom().nextLong()));

			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestProperty("Content-Type", "application/timestamp-query");
			con.setRequestProperty("Accept", "application/timestamp-reply");
			con.setDoOutput(true);
			// 10 000 ms to connect and 10 000 ms per read, so an unresponsive TSA fails instead of
			// blocking the signature.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
			out.write(request.getEncoded());
			out.close();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ServiceProviderException("Error " + con.getResponseCode() + " del servicio de sellado " + url, null);
			}
			InputStream in = con.getInputStream();
			TimeStampResponse response = new TimeStampResponse(in);
			in.close();
			// Checks status, nonce, imprint and that the token is present when granted.
			response.validate(request);
			if (response.getTimeStampToken() == null) {
				throw new ServiceProviderException("El servicio de sellado " + url + " no da el sello: "
						+ response.getStatusString(), null);
			}
			return response.getTimeStampToken();
		} catch (ServiceProviderException e) {
			// Rethrown as is so its message is not wrapped a second time by the generic catch
			// below.
			throw e;
		} catch (Exception e) {
			throw new ServiceProviderException("Error pidiendo el sello de tiempo a " + url + ": " + e.getMessage(), e);
		}
	}
}
