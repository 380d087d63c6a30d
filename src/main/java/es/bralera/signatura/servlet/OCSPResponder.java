package es.bralera.signatura.servlet;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.data.UsoData;
import es.bralera.signatura.ejb.Validacion;
import es.bralera.signatura.ejb.ValidacionHome;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * Servlet que atiende peticiones OCSP y devuelve respuestas firmadas con la clave del almacén configurado.
 */
public class OCSPResponder extends HttpServlet {

	/**
	 * Ruta del fichero PKCS12 que contiene la clave privada del responder.
	 */
	private String rutaFicheroKeyStore = "";
	/**
	 * Contraseña del almacén de claves.
	 */
	private String passwordKeyStore = "";
	
	/**
	 * Rutas, separadas por ';', de los certificados que forman el certpath de la respuesta.
	 * Si es null o está vacío no se incluye ninguna cadena de certificados.
	 */
	private String pathCertsPath = "";
	/**
	 * Instancia del EJB de validaciones a nivel de certificados.
	 */
	private Validacion validacion = null;
	/**
	 * Clave privada del responder.
	 */
	private PrivateKey privateKey = null;
	/**
	 * Certificado publico del responder del OCSP.
	 */
	private X509Certificate publicCertificate = null;
	
	/**
	 * Lista de certificados que conforman el certpath de la respuesta OCSP; el primero es el del responder.
	 */
	private X509Certificate[] certsPath = null;
	
	/**
	 * Algoritmo de firma de la respuesta.
	 */
	private String algoritmo = "SHA256WithRSA";
	
	/**
	 * Entorno y propósito con los que se validan los certificados.
	 */
	private UsoData uso = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		Security.addProvider(new BouncyCastleProvider());
		try
		{
			// The usage is loaded first, as a failure to load the keys must not leave it unset.
			loadUso();
			loadKeys();
		}catch (ServletException sex)
		{
			BitLog.error(" Error al inicar el OCSPResponder: " + sex.getMessage());
		}
	}
	
	/**
	 * Carga los parametros del servlet de entorno y propósito.
	 */
	private void loadUso()
	{
		ServletConfig config = getServletConfig();
		uso = new UsoData();
		uso.setIdEntorno(config.getInitParameter("entorno"));
		uso.setIdProposito(config.getInitParameter("proposito"));
	}
	
	/**
	 * Método para la carga de keystore, tanto la cadena de confianza como la clave privada.
	 * Inicializa variables globales al servlet.
	 */
	private void loadKeys() throws ServletException
	{
		try
		{
			/**
			 * Cargar el fichero keyStore.
			 */
			rutaFicheroKeyStore = ConfigDAO.getValue(ConfigDAO.PATH_KEY_STORE_OCSP_RESPONDER);
			passwordKeyStore = ConfigDAO.getValue(ConfigDAO.PASSWORD_KEY_STORE_OCSP_RESPONDER);
			pathCertsPath = ConfigDAO.getValue(ConfigDAO.PATH_CERTSPATH_OCSP_RESPONDER);
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			keyStore.load(new FileInputStream(rutaFicheroKeyStore), passwordKeyStore.toCharArray());
			//Coger el primer certificado.
			String alias = keyStore.aliases().nextElement();
			privateKey = (PrivateKey)keyStore.getKey(alias, null);
			publicCertificate = (X509Certificate)keyStore.getCertificate(alias);
			
			/**
			 * Cargar el certpath que se usará para publicar con el OCSP. El primer lugar tiene el publicCertificate.
			 */
			if(pathCertsPath != null && !"".equals(pathCertsPath))
			{
				StringTokenizer stk = new StringTokenizer(pathCertsPath, ";");
				certsPath = new X509Certificate[stk.countTokens()  + 1];
				int i=0;
				certsPath[i++] = publicCertificate;
				while(stk.hasMoreTokens())
				{
					FileInputStream fis = new FileInputStream(stk.nextToken());
					byte[] b = new byte[fis.available()];
					fis.read(b);
					certsPath[i++] = CertificadoFactory.getCertificate(b);
				}
			}
		}catch (NoSuchProviderException nsex)
		{
			throw new ServletException("OCSPResponder: No encontrado provider para obtener keyStore: " + nsex.getMessage());
		}catch (KeyStoreException ksx)
		{
			throw new ServletException("OCSPResponder: Error obteniendo keystore: " + ksx.getMessage());
		}catch (CertificateException cex)
		{
			throw new ServletException("OCSPResponder: Error obteniendo certificado: " + cex.getMessage());
		}
		catch (NoSuchAlgorithmException nsax)
		{
			throw new ServletException("OCSPResponde: No encontrado algoritmo para obtener keyStore: " + nsax.getMessage());
		}
		catch (IOException iox)
		{
			throw new ServletException("OCSPResponder: Error cargando keyStore de fichero " + iox.getMessage());
		}catch (UnrecoverableKeyException ukx)
		{
			throw new ServletException("OCSPResponder: Error obteniendo privateKey de la keyStore: " + ukx.getMessage());
		}
	}
	
	/**
	 * Atiende una petición OCSP, valida los certificados solicitados y devuelve la respuesta firmada.
	 */
	@Override
	public void service(HttpServletRequest request,	HttpServletResponse response) throws ServletException, IOException {
		
		BasicOCSPRespGenerator basicOcspRespGenerator = null;
		ServletException sex = null;
		OCSPRespGenerator respGen = new OCSPRespGenerator();
		BasicOCSPResp basicOCSPResp = null;
		OCSPResp ocspResp = null;
		try
		{
			if (!"application/ocsp-request".equals(request.getContentType())) {
	            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	            return;
	        }
			
			//Carga las keys si todavía no lo están.
			if(publicCertificate == null || privateKey== null)
			{
				loadKeys();
			}
			
			//Crea el responder con el certificado del signer
			basicOcspRespGenerator = new BasicOCSPRespGenerator(publicCertificate.getPublicKey());
			
	        OCSPReq ocspReq = new OCSPReq(request.getInputStream());
	        
	        //Set Extension. Nonce
	        X509Extensions reqExtensions = ocspReq.getRequestExtensions();
            if(reqExtensions != null)
            {
                X509Extension nonceExt = reqExtensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                if(nonceExt != null)
                {
                    Vector oids = new Vector();
                    Vector values = new Vector();
                    oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                    values.add(nonceExt);
                    basicOcspRespGenerator.setResponseExtensions(new X509Extensions(oids, values));
                }
            }
			validacion = ((ValidacionHome)BitJsp.getHome("Validacion")).create();
	        Req[] reqList = ocspReq.getRequestList();
	        for(int i=0; i < reqList.length; i++)
	        {
	        	Req req = reqList[i];
	        	CertificateID certId = req.getCertID();
	        	if(certId != null)
	        	{
	        		ResultadoValidacionCertificado resultadoValidacion = validacion.validateCertificateID(certId.getSerialNumber(), certId.getIssuerNameHash(), certId.getHashAlgOID(), uso);
	        		if(resultadoValidacion.getValidado() != null && resultadoValidacion.getValidado())
	        		{
	        			if(resultadoValidacion.getValido())
	        			{
	        				basicOcspRespGenerator.addResponse(certId, CertificateStatus.GOOD);
	        			}else
	        			{
	        				RevokedStatus revokedStatus = new RevokedStatus(new Date(), 0);
	        				basicOcspRespGenerator.addResponse(certId, revokedStatus);
	        			}
	        		}else
	        		{
	        			basicOcspRespGenerator.addResponse(certId, new UnknownStatus());
	        		}
	        	}
	        }
			
			basicOCSPResp = basicOcspRespGenerator.generate(algoritmo, privateKey, certsPath, new Date(), "BC");
		}catch (OCSPException ocspEx)
		{
			sex = new ServletException(ocspEx);
		}catch (NoSuchProviderException nspx)
		{
			sex = new ServletException(nspx);
		}catch (CreateException cex)
		{
			sex = new ServletException(cex);
			
		}catch (ServletException seex)
		{
			sex = seex;
		}catch (Exception ex)
		{
			sex = new ServletException(ex);
		}
		
		try{
	        if(sex != null)
	        {
	        	BitLog.error("OCSPResponder: Error en el OCSPResponder: " + sex.getMessage());
	        	ocspResp = respGen.generate(OCSPRespGenerator.INTERNAL_ERROR, basicOCSPResp);
	        }else
	        {
	        	ocspResp = respGen.generate(OCSPRespGenerator.SUCCESSFUL, basicOCSPResp);
	        }
		}catch (OCSPException oex)
		{
			BitLog.error("Error generando OCSPResp " + oex.getMessage());
		}
        if (ocspResp != null) {
        	
            response.setContentType("application/ocsp-response");
            final byte[] encoded = ocspResp.getEncoded();
            response.setContentLength(encoded.length);
            response.getOutputStream().write(encoded);
            response.getOutputStream().flush();
        } else {

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

	}
}
