/*
 * Checks one certificate's revocation status against an OCSP responder over HTTP or HTTPS and
 * stores the outcome. The caller configures an instance through the setters, then calls validate,
 * which builds a request with a random nonce and optionally signs it with a key from a PKCS12
 * store shared by all instances and loaded once when the class loads. sendOCSPReq posts the
 * request from a separate thread with a time limit. processOCSPResp matches the nonce and turns
 * each certificate status into resultado. Last, validate requires the response signature to verify
 * against the issuer, the configured responder certificate or a delegated responder certificate
 * carried in the response.
 */
package es.bralera.signatura.validacion;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;
import es.bralera.signatura.utils.HiloConexion;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * <p> Servidor OCSP </p>
 *
 *
 */
public class ServidorOCSP implements CertificateValidator
{
	//servidor OCSP
	private String url;
	//Si se utiliza autentificación con el servidor OCSP
	private String usuario;
	/**
	 * Sent, together with usuario, as HTTP Basic credentials, but only when autentificado is true.
	 */
	private String password;
	/**
	 * Optional name placed in the request: used as an X.500 distinguished name when it parses as
	 * one, otherwise as an IA5 string.
	 */
	private String requestorName;
	//Para firmar las peticiones OCSP
	private String aliasKey;
	/**
	 * Password for the private key stored under aliasKey; read only when firmadaPeticion is true.
	 */
	private String passwordKey;
	/**
	 * When true, validate signs the request with the key under aliasKey and sends its certificate
	 * chain; when false, the request goes unsigned.
	 */
	private boolean firmadaPeticion;
	
	/**
	 * Defaults to false, so no Authorization header is sent unless a caller enables it.
	 */
	private boolean autentificado= false;
	/**
	 * Replaced by a new object each time processOCSPResp runs; it stays null until a response has
	 * been processed.
	 */
	private ResultadoValidacionCertificado resultado;
	//Si el OCSP no usa el mismo certificado que se valida debe tener
	//su certificado aquí
	private X509Certificate ocspCertificate;
	
	/**
	 * The last response received by validate. It is assigned before processing and before the
	 * signature check, so it holds the response even when those later steps throw.
	 */
	protected BasicOCSPResp ocspResp;

	//Espera máxima de conexión 30 segundos por defecto
	private static long  MAX_CONECTION_TIME=30000L;
	
	/**
	 * Shared by every instance. It is loaded once, in the static block, from the configured path
	 * and password, and holds the keys used to sign requests.
	 */
	private static KeyStore keyStore =null;
	
	/**
	 * Signature algorithm name, taken from configuration and passed to the request generator when
	 * firmadaPeticion is true.
	 */
	private static String algoritmoFirma = null;
	static
	{
		// Registers the BouncyCastle provider so the "BC" provider lookups used throughout this
		// class resolve.
		Security.addProvider(	new BouncyCastleProvider());
		try
		{
			// Any failure in this block is only logged: the class still loads, but keyStore or
			// algoritmoFirma may then be left unloaded or null for signed requests.
			keyStore = KeyStore.getInstance("PKCS12", "BC");
			
			//Leemos de configuración Almacen de claves. 
			String pathKeyStore = ConfigDAO.getValue(ConfigDAO.PATH_KEY_STORE_REQUEST_OCSP);
			String passKeyStore = ConfigDAO.getValue(ConfigDAO.PASSWORD_KEY_STORE_REQUEST_OCSP);
			// The stream is opened inline, and load reads it with the configured password as a
			// char array.
			keyStore.load(new FileInputStream(pathKeyStore), passKeyStore.toCharArray());

			algoritmoFirma= ConfigDAO.getValue(ConfigDAO.ALGORITMO_FIRMA_REQUEST_OCSP);
		}
		catch (Exception e)
		{
			BitLog.fatal("Error obteniendo la KeyStore para firmar las peticiones OCSP "+e.getMessage());
		}
	}
	

	public ResultadoValidacionCertificado getResultadoValidacion()
	{
		return resultado;
	}
	
	public String getUrl() 
	{
		return url;
	}
	
	/**
	 * Exposes the raw response from the last validate, even if processing or the signature check
	 * then threw.
	 */
	public BasicOCSPResp getRepuestaOCSP()
	{
		return ocspResp;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAutentificado(boolean autentificado) 
	{
		this.autentificado = autentificado;
	}

	public void setAliasKey(String aliasKey) 
	{
		this.aliasKey = aliasKey;
	}

	public void setPasswordKey(String passwordKey) 
	{
		this.passwordKey = passwordKey;
	}

	public void setFirmadaPeticion(boolean firmadaPeticion) 
	{
		this.firmadaPeticion = firmadaPeticion;
	}

	public void setRequestorName(String requestorName) {
		this.requestorName = requestorName;
	}

	public void setOCSPCertificate(X509Certificate ocspCertificate) 
	{
		this.ocspCertificate = ocspCertificate;
	}

	/**
	 * Posts the DER-encoded request and returns the basic response. cerSSL holds the certificates
	 * to trust for HTTPS; null entries are allowed. Each checked exception is wrapped in a
	 * BitException whose category reflects the failing area: URL, certificate, cryptography or
	 * unknown.
	 */
	private BasicOCSPResp sendOCSPReq(X509Certificate cerSSL[],OCSPReq ocspReq) throws BitException
	{
		try
		{
			BitLog.debug("ServidorOCSP: Inicio de envio de una peticion OCSPReq al servidor "+url);
			// The encoded length is also sent as Content-Length further down.
			byte[] buffer = ocspReq.getEncoded();
			
			URL mi_url = new URL(url);
			
			HttpURLConnection con = null;
			
			//Es conexión https
			if(url.toUpperCase().startsWith("HTTPS"))
			{
				BitLog.debug("ServidorOCSP: Creando una conexion segura con el servidor OCSP ");
                // Builds an in-memory trust store from the given certificates only, so the TLS
                // handshake accepts only a server chain that PKIX can build from these entries.
                KeyStore keyStore = KeyStore.getInstance("JKS", "SUN");
                keyStore.load(null, null);
                for(int i=0;i<cerSSL.length;i++)
                {
               	 if(cerSSL[i]!=null)
               	 {
               		 // Entries are keyed by decimal serial number. Two certificates with the same
               		 // serial share one alias, so the later one replaces the earlier.
               		 keyStore.setCertificateEntry(cerSSL[i].getSerialNumber().toString(), cerSSL[i]);
               	 }
                }
                TrustManagerFactory trustFactory = 
                    TrustManagerFactory.getInstance("PKIX");
                trustFactory.init(keyStore);    
                KeyManagerFactory keyManagerFactory = 
                    KeyManagerFactory.getInstance("SunX509");
                // The store has only certificate entries, so the null password is never needed to
                // unlock a key.
                keyManagerFactory.init(keyStore, null);
                SSLContext sslContext= SSLContext.getInstance("TLS");
                sslContext.init(keyManagerFactory.getKeyManagers(), 
                                trustFactory.getTrustManagers(), 
                                new SecureRandom());
				
 				
                SSLSocketFactory sslFactory = sslContext.getSocketFactory();
 				
                con = (HttpsURLConnection)mi_url.openConnection();
                
                HttpsURLConnection cons = (HttpsURLConnection)con;
                
                cons.setSSLSocketFactory(sslFactory);
			}
			//Es conexion http
			else if(url.toUpperCase().startsWith("HTTP"))
			{
				con = (HttpURLConnection) mi_url.openConnection();
			}
			//Para conectar con BASIC Authorization si es completa.
			if(autentificado)
			{
				BitLog.debug("ServidorOCSP: Anyadiendo cabeceras de autentificacion basica con el servidor OCSP ");
				// The credentials are joined as "usuario:password" and Base64 encoded. For
				// example, "a" and "b" give "a:b", which is sent as "Basic YTpi".
				con.addRequestProperty("authorization", "Basic "+Base64.encodeBytes((usuario+":"+password).getBytes()));
			}
			
			con.setRequestProperty( "Content-Type", "application/ocsp-request");
			con.setRequestProperty( "Accept", "application/ocsp-response" );
			con.setRequestProperty( "Content-Length", String.valueOf( buffer.length ) );
			con.setDoOutput( true );
			
			//El hilo se ejecuta de forma independiente
			HiloConexion hiloCon = new HiloConexion(con, HiloConexion.OCSP);
			hiloCon.setRequest(buffer);
			Thread hCon = new Thread(hiloCon);
				
			BitLog.debug("ServidorOCSP: Esperamos por la conexion "+MAX_CONECTION_TIME+" milisegundos maximo ");
			hCon.start();
			// join returns either when the thread ends or when the limit passes. isDone below
			// tells these two cases apart.
			hCon.join(MAX_CONECTION_TIME);

			hiloCon.chech();
				
			
			//Si se ha finalizado todo ok
			if(hiloCon.isDone())
			{
				BitLog.debug("ServidorOCSP: Fin de la conexion ");
				OCSPResp resp=  hiloCon.getOCSPResp();
				// A transport-level status other than SUCCESSFUL has no basic response to read, so
				// it is reported as OCSP_INVALIDO before the response object is extracted.
				if(resp.getStatus()!=OCSPRespStatus.SUCCESSFUL)
				{
					throw new BitException("BIT-OCS001",null," Respuesta OCSP no satisfactoria, estado "+resp.getStatus(),ResultadoValidacionCertificado.OCSP_INVALIDO);
				}
				return  (BasicOCSPResp)resp.getResponseObject();
			}
			//Si no es timeout superado
			else
			{
				BitLog.debug("ServidorOCSP: Timepo maximo de conexion superado ");
				throw new BitException("BIT-UNK001",null," Espera de conexion agotada ",ResultadoValidacionCertificado.URL_INVALIDA);
			}
		}
		catch (BitException bex)
		{
			// Rethrown unchanged so the code and category set above are not replaced by the
			// generic catches below.
			throw bex;
		}
		catch(MalformedURLException mfue)
		{
			throw new BitException("BIT-URL001",mfue,mfue.getMessage(),ResultadoValidacionCertificado.URL_INVALIDA);
		}
		catch(IOException ioe)
		{
			throw new BitException("BIT-URL002",ioe,ioe.getMessage(),ResultadoValidacionCertificado.URL_INVALIDA);
		}
		catch (CertificateException cex)
		{
			throw new BitException("BIT-CER001",cex,cex.getMessage(),ResultadoValidacionCertificado.CERTIFICADO_NO_VALIDO);
		}
		catch (KeyStoreException keyx)
		{
			throw new BitException("BIT-UNK001",keyx,keyx.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		}
		catch (NoSuchProviderException sex)
		{
			throw new BitException("BIT-UNK001",sex,sex.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		}
		catch (NoSuchAlgorithmException ax)
		{
			throw new BitException("BIT-UNK001",ax,ax.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		}
		catch (UnrecoverableKeyException ukx)
		{
			throw new BitException("BIT-UNK001",ukx,ukx.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		}
		catch (KeyManagementException keyx)
		{
			throw new BitException("BIT-UNK001",keyx,keyx.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		}
		catch (OCSPException ocspex)
		{
			throw new BitException("BIT-UNK001",ocspex,ocspex.getMessage(),ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
		}
		catch (InterruptedException ioex)
		{
			throw new BitException("BIT-UNK001",ioex,ioex.getMessage(),ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
		}
		
	}
	
	/**
	 * Accepts the response when one certificate carried in it meets all three conditions: it is
	 * signed by raiz, its extended key usage lists OCSP signing, and its key verifies the response
	 * signature. Returns false when the response carries no certificates or none qualify.
	 */
	private boolean verificaFirmaDelegada(BasicOCSPResp resp, X509Certificate raiz) throws OCSPException, NoSuchProviderException
	{
		X509Certificate[] certs = resp.getCerts("BC");
		if(certs==null)
		{
			return false;
		}
		for(int i=0;i<certs.length;i++)
		{
			try
			{
				certs[i].verify(raiz.getPublicKey(),"BC");
				java.util.List eku = certs[i].getExtendedKeyUsage();
				// getExtendedKeyUsage returns null when the extension is absent. Such a
				// certificate is skipped, not accepted.
				if(eku!=null && eku.contains(KeyPurposeId.id_kp_OCSPSigning.getId()) && resp.verify(certs[i].getPublicKey(),"BC"))
				{
					return true;
				}
			}
			catch(Exception e)
			{
				// A certificate whose verification throws is logged and skipped, so the loop keeps
				// trying the remaining certificates.
				BitLog.debug("ServidorOCSP: Certificado de la respuesta OCSP no valido para verificar la firma "+e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Matches the response to the request by nonce, then records the certificate status in a new
	 * resultado. Throws on a nonce mismatch or an unknown status.
	 */
	private void processOCSPResp (BasicOCSPResp basicOcspResp,OCSPReq ocspReq) throws BitException
	{
		
		BitLog.debug("ServidorOCSP: Inicio del procesado de la respuesta OCSPResponse "); 
			
		SingleResp[] responses = basicOcspResp.getResponses(); 
		byte[] reqNonce = ocspReq.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
		byte[] respNonce =basicOcspResp.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
		
		BitLog.debug("ServidorOCSP: Comprobacion de seguriad de que la respuesta obtenida se corresponde con la peticion enviada "); 
		// The request built by validate always carries a nonce. A response with no nonce gives a
		// null respNonce, Arrays.equals returns false, and the response is rejected.
		if (reqNonce != null && !Arrays.equals(reqNonce, respNonce))
		{
			throw new BitException(
					"BIT-OCS001",null, "Nonce request no coincide con el Nonce response",ResultadoValidacionCertificado.OCSP_INVALIDO);
		}

		resultado = new ResultadoValidacionCertificado();
		BitLog.debug("ServidorOCSP: Obtenemos el estado del certificado devuelto por el servidor "); 
		// With several single responses, each one overwrites the flags set by the one before. An
		// empty array leaves resultado created but with no flags set.
		for (int i=0;i<responses.length;i++)
		{
			CertificateStatus estado = (CertificateStatus) responses[i].getCertStatus();
			
			// check status 
			if (estado == null)
			{ 
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.TRUE);
			} 
			else if (estado instanceof 	UnknownStatus)
			{
				throw new BitException(
						"BIT-XCE001",null, "Unknown Status from OCSP",ResultadoValidacionCertificado.CERTIFICADO_NO_VALIDO);
			} 
			else if (estado instanceof RevokedStatus)
			{
				
				RevokedStatus rstat = (RevokedStatus) estado;
				
				// A revoked certificate does not throw. It counts as validated but not valid, and
				// the revocation time is kept as the cause.
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(new BitException(
						"BIT-XCE001",null, "Fecha revocacion "+rstat.getRevocationTime(),ResultadoValidacionCertificado.CERTIFICADO_REVOCADO));
			}
		}
	}


	/**
	 * Runs a full check of cerX509, whose issuer is certificadoRaiz: build the request, sign it if
	 * configured, send it, process the response, then verify its signature. resultado and ocspResp
	 * hold the outcome afterwards. Failures are rethrown as BitException, most of them with
	 * category OCSP_INVALIDO.
	 */
	public void validate(CertificadoX509 cerX509,CertificadoX509 certificadoRaiz) throws BitException 
	{
		try
		{
			BitLog.debug("ServidorOCSP: Inicio de la validacion de un certificado utilizando el servidor OCSP "+url);
			
			// basic request generation with nonce 
			BigInteger serialNumber = new BigInteger(cerX509.getSerialNumber());

			//OID del algoritmo de hash SHA-1
			CertificateID cid = new CertificateID("1.3.14.3.2.26",certificadoRaiz.getX509Certificado(), serialNumber);
			
			BitLog.debug("ServidorOCSP: Preparamos la peticion OCSPRequest ");
			OCSPReqGenerator gen = gen = new OCSPReqGenerator();
			GeneralName generalName = null;
			
			// Example: "CN=Foo,O=Bar" parses as a directory name. A string without '=' makes
			// X509Name throw, so it is sent as general name tag 1 wrapped in an IA5String.
			if(!BitCadena.esCadenaVacia(requestorName))
			{
				try
				{
					generalName = new GeneralName(new X509Name(requestorName));
				}
				catch(Exception e)
				{
					generalName = new GeneralName(1,new DERIA5String(requestorName));
				}
				
				gen.setRequestorName(generalName);

			}
			
			gen.addRequest(cid);

			// 128 random non-negative bits. toByteArray gives 17 bytes when the top bit is set,
			// because a zero sign byte is added, and fewer than 16 when leading bytes are zero.
			BigInteger nonce = new BigInteger(128, new SecureRandom());

			Vector oids = new Vector();
			Vector values = new Vector();
			oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			// The nonce extension is marked non-critical, and processOCSPResp compares these same
			// encoded bytes against the response.
			values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));
			gen.setRequestExtensions(new X509Extensions(oids,values));
			
			OCSPReq ocspReq =null;

			//Si se firma la peticion OCSP
			//Leemos la clave privada de la caja.
			if (firmadaPeticion)
			{	
				// The key is looked up in the shared static store, not in a per-instance one.
				if(!keyStore.containsAlias(aliasKey))
				{
					throw new BitException("BIT-OCS001",null, " El almacen de claves no contiene ninguna clave con el alias indicado "+aliasKey,ResultadoValidacionCertificado.ERROR_CRIPTO);
				}
				PrivateKey privateKey =  (PrivateKey)keyStore.getKey(aliasKey, passwordKey.toCharArray());
				//Leemos su cadena de certificacion
				Certificate[] certificateChain = keyStore.getCertificateChain(aliasKey);
				

				X509Certificate[] x509CertificateChain = new X509Certificate[certificateChain.length];
				for(int i=0;i<x509CertificateChain.length;i++)
				{
					// Each certificate in the chain is re-read from its DER encoding so that the
					// generator receives X509Certificate objects.
					x509CertificateChain[i]=CertificadoFactory.getCertificate(certificateChain[i].getEncoded());
					BitLog.debug("ServidorOCSP: Certificado de firma respuesta OCSP SN:"+x509CertificateChain[i].getSubjectDN().getName()); 

				}
				ocspReq =gen.generate(algoritmoFirma, privateKey, x509CertificateChain, "BC");
				
			}
			//Si no se firma la peticion OCSP
			else
			{
				ocspReq = gen.generate();
			}
			
			BitLog.debug("ServidorOCSP: Enviamos la peticion al servidor "); 
			// Index 0 holds the issuer and index 1 the optional responder certificate. When no
			// responder certificate was set, index 1 stays null and sendOCSPReq skips it.
			X509Certificate[] cerSSL = new X509Certificate[2];
			cerSSL[0]=certificadoRaiz.getX509Certificado();
			//Certificado propio del servidor OCSP, si es distinto del que se valida
			cerSSL[1]=ocspCertificate;
			//Obtenemos el resultado de la peticion
			ocspResp =sendOCSPReq(cerSSL, ocspReq);
			//Interpretamos el resultado ocspResp, resultado
			BitLog.debug("ServidorOCSP: Procesamos la respuesta OCSPResponse obtenida del servidor "); 
			// The status is recorded before the signature is checked, so if the check below
			// throws, resultado still holds the status that was read.
			processOCSPResp(ocspResp,ocspReq);
			
			//Validamos que se haya firmado con el certificado original
			//O por un certificado de la entidad que ha emitido el certificado
			//original
			
			BitLog.debug("ServidorOCSP: Comprobamos que la firma de la respuesta OCSP sea correcta "); 
			// Three signers are tried in order: the issuer key, then the configured responder
			// certificate when present, then a delegated certificate carried in the response. The
			// method throws only when all three fail.
			if(!ocspResp.verify(certificadoRaiz.getX509Certificado().getPublicKey(),"BC"))
			{
				if((ocspCertificate==null || !ocspResp.verify(ocspCertificate.getPublicKey(),"BC"))
						&& !verificaFirmaDelegada(ocspResp, certificadoRaiz.getX509Certificado()))
				{
					throw new BitException(
							"BIT-OCS001",null, " No se puede verificar la firma de la respuesta OCSP",ResultadoValidacionCertificado.OCSP_INVALIDO);
				}
			}
		} 
		catch (NoSuchProviderException pex)
		{
			throw new BitException(
					"BIT-OCS001",pex, pex.getMessage(),ResultadoValidacionCertificado.OCSP_INVALIDO);
		}
		catch (NoSuchAlgorithmException nsax)
		{
			throw new BitException(
					"BIT-OCS001",nsax, nsax.getMessage(),ResultadoValidacionCertificado.OCSP_INVALIDO);
		}
		catch (OCSPException ocspEx)
		{
			throw new BitException(
					"BIT-OCS001",ocspEx, ocspEx.getMessage(),ResultadoValidacionCertificado.OCSP_INVALIDO);
		}
		catch (BitException bex)
		{
			throw bex;
		}		
		catch (IOException ioex)
		{
			throw new BitException(
					"BIT-OCS001",ioex, ioex.getMessage(),ResultadoValidacionCertificado.OCSP_INVALIDO);
		}
		catch (KeyStoreException kex)
		{
			throw new BitException(
					"BIT-OCS001",kex, kex.getMessage(),ResultadoValidacionCertificado.OCSP_INVALIDO);
		}		
		catch (UnrecoverableKeyException ukex)
		{
			throw new BitException(
					"BIT-OCS001",ukex, ukex.getMessage(),ResultadoValidacionCertificado.OCSP_INVALIDO);
		}	
		catch (CertificateEncodingException cenx)
		{
			throw new BitException(
					"BIT-OCS001",cenx, cenx.getMessage(),ResultadoValidacionCertificado.OCSP_INVALIDO);
		}
	}
}
