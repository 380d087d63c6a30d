/*
 * Parses encoded X.509 certificates, CRLs and certificate paths through one shared
 * CertificateFactory taken from the BouncyCastle provider, and feeds Base64 text read from JDBC
 * CLOBs into the same parsers. The static initializer registers the provider and builds the
 * factory once. If that fails, the error is kept in bex. getCertificate, getCrl and getCertPath
 * then rethrow that stored BitException before parsing, and the CLOB methods reach it through
 * them. Parse failures are wrapped in BitException with a code and a
 * ResultadoValidacionCertificado value, so callers handle one exception type.
 */
package es.bralera.signatura.utils;

import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CertificadoFactory {
	/**
	 * Shared by every parse method; it is null whenever bex is set.
	 */
	private static CertificateFactory certificateFactory;
	/**
	 * Stays null unless static initialization failed; each getter tests it first, so one setup
	 * failure makes every later call fail the same way.
	 */
	private static BitException bex;

	static {
		try {			
			// addProvider does nothing and returns -1 when a provider with the same name is
			// already installed, so repeated registration is harmless.
			Security.addProvider(new BouncyCastleProvider());
			certificateFactory = CertificateFactory
					.getInstance("X509", BouncyCastleProvider.PROVIDER_NAME);
		} catch (CertificateException e) {
			// Both setup failures use the code BIT-FAC001 and ERROR_FACTORIA, so the code alone
			// does not tell which of the two happened.
			bex = new BitException("BIT-FAC001", e, e.getMessage(),
					ResultadoValidacionCertificado.ERROR_FACTORIA);
		} catch (NoSuchProviderException pex) {
			bex = new BitException("BIT-FAC001", pex, pex.getMessage(),
					ResultadoValidacionCertificado.ERROR_FACTORIA);
		}
	}

	/**
	 * A null array fails in the ByteArrayInputStream constructor with NullPointerException rather
	 * than BitException.
	 */
	public static X509Certificate getCertificate(byte[] cert)
			throws BitException {
	    if (bex != null)
	      throw bex;

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(cert);
			return (X509Certificate) certificateFactory
					.generateCertificate(bis);
		} catch (CertificateException cex) {
			throw new BitException("BIT-CER001", cex, cex.getMessage(),
					ResultadoValidacionCertificado.CERTIFICADO_NO_VALIDO);
		}
	}

	public static X509CRL getCrl(byte[] crl) throws BitException {	    
		if (bex != null)
		  throw bex;

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(crl);
			return (X509CRL) certificateFactory.generateCRL(bis);
		} catch (CRLException cex) {
			throw new BitException("BIT-CRL001", cex, cex.getMessage(),
					ResultadoValidacionCertificado.CRL_INVALIDA);
		}
	}

	/**
	 * Reads from the caller's stream and does not close it here; HiloConexion, for example,
	 * disconnects its connection after this returns.
	 */
	public static X509CRL getCrl(InputStream is) throws BitException {	   
		if (bex != null)
		  throw bex;

		try {
			return (X509CRL) certificateFactory.generateCRL(is);
		} catch (CRLException cex) {
			throw new BitException("BIT-CRL001", cex, cex.getMessage(),
					ResultadoValidacionCertificado.CRL_INVALIDA);
		}
	}

	/**
	 * The raw list must hold Certificate objects in path order, target certificate first, as
	 * CertPath defines it.
	 */
	public static CertPath getCertPath(ArrayList listCer) throws BitException {
		if (bex != null)
      throw bex;
		try {
			return certificateFactory.generateCertPath(listCer);
		} catch (CertificateException cex) {
			throw new BitException("BIT-CER001", cex, cex.getMessage(),
					ResultadoValidacionCertificado.CERTIFICADO_NO_VALIDO);
		}
	}
	
	/**
	 * Retorna el certificado X509 corresponent al CLOB
	 * @param clob CLOB con el certificado en formato Base64
	 * @return X509Certificate Certificado correspondiente o nulo si el CLOB esta vacio
	 * @throws BitException
	 */
	public static X509Certificate clobToCertificate (Clob clob) throws BitException {
		try {
			// A null clob throws NullPointerException; an empty one yields null instead of an
			// exception.
			if (clob.length() <= 0) return null;
			BufferedReader br = new BufferedReader(clob.getCharacterStream(), (int)clob.length());
			char[] buffer = new char[(int)clob.length()];
			// IOUtils.read keeps reading until the buffer is full or the stream ends, so a reader
			// that delivers text in chunks still fills the buffer.
			IOUtils.read(br, buffer);
			
			String base64 = new String(buffer);
			// Parsing goes through getCertificate, so factory or format failures surface with its
			// codes, not with the two below.
			return getCertificate(Base64.decode(base64));
		} catch (SQLException sqle) {
			// Here the result value is null, whereas clobToCrl passes ERROR_BASE_DATOS and
			// ERROR_DESCONOCIDO for the same two failures.
			throw new BitException("BIT-BDA002", sqle, sqle.getMessage(),	null); 
		} catch (IOException ioex) {
			throw new BitException("BIT-UNK001", ioex, ioex.getMessage(), null);
		}
	}
	
	/**
	 * Retorna la CRL X509 corresponent a l'objecte CLOB
	 * @param clob
	 * @return X509CRL CRL correspondiente o nulo si el CLOB esta vacio.
	 * @throws BitException
	 */
	public static X509CRL clobToCrl (Clob clob) throws BitException {
		try {
			// Same reading steps as clobToCertificate; the decoded bytes go to getCrl(byte[])
			// instead.
			if (clob.length() <= 0) return null;
			BufferedReader br = new BufferedReader(clob.getCharacterStream(), (int)clob.length());
			char[] buffer = new char[(int)clob.length()];
			IOUtils.read(br, buffer);
			
			String base64 = new String(buffer);
			return getCrl(Base64.decode(base64));
		} catch (SQLException sqle) {
			throw new BitException("BIT-BDA002", sqle, sqle.getMessage(),	ResultadoValidacionCertificado.ERROR_BASE_DATOS); 
		} catch (IOException ioex) {
			throw new BitException("BIT-UNK001", ioex, ioex.getMessage(), ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
		}
	}
}
