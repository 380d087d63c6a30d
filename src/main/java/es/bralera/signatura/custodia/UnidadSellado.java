/*
 * Obtains RFC 3161 time stamps for CAdES signers, reads stamps already embedded in signatures, and
 * checks stored stamps. The obtenerSello* methods concatenate the signer data each stamp type
 * covers, hash it with UtilCustodia.getDigest and pass the digest to sellar. sellar calls the
 * private enviarPeticionSello, which tries the URLs returned by UrlSelladoDAO in list order over
 * HTTP or an RFC3161Connection until one reply is accepted. The recuperarSello* methods parse
 * existing tokens into SelloData, and verificarSello/verificarSelloHistorico validate a stored
 * token's certificate chain, signature and message imprint. All members are static; the only
 * shared state is the constant OID string.
 */
package es.bralera.signatura.custodia;

import es.bralera.signatura.afirma.rfc3161.AFirmaURLStreamHandlerFactoryImpl;
import es.bralera.signatura.afirma.rfc3161.RFC3161Connection;
import es.bralera.signatura.afirma.rfc3161.TsaOutputStream;
import es.bralera.signatura.dao.PeticionDAO;
import es.bralera.signatura.dao.UrlSelladoDAO;
import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.PeticionListadoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.data.UrlSelladoData;
import es.bralera.signatura.data.UrlSelladoListadoData;
import es.bralera.signatura.dominio.TipoSello;
import es.bralera.signatura.error.CertificadoNoValidoException;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.GeneracionSelloException;
import es.bralera.signatura.error.UnknownException;
import es.bralera.signatura.error.VerificacionSelloException;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;
import es.mityc.firmaJava.libreria.xades.DatosSelloTiempo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class UnidadSellado
{
    /**
     * Used in a digest-based request both as the OID of a non-critical extension holding the URL's
     * application id and as the requested policy, but only for URLs whose application id is not
     * null.
     */
    private static String OID_MAP_TSA2 = "1.3.4.6.1.3.4.6";
    
    
    /**
     * Builds one SelloData of type FIRMANTE for each value of the signer's signature time-stamp
     * attribute. A signer with no unsigned attributes, or without that attribute, gives an empty
     * list. Parsing and token errors are rethrown as GeneracionSelloException.
     */
    public static SelloListadoData recuperarSellosFirmanteSigner(SignerInformation signer, String algoritmoHash) throws CustodiaException
    {    	
    	SelloListadoData sellos = new SelloListadoData();
      	SelloData sello = null;
      	byte[] encoded = null;
      	TimeStampToken tst = null;
      	CMSSignedData contentInfo = null;
		SignerInformation signerSello = null;
      	try
    	{
      		// Checked before the attribute lookup because get would be called on a null table
      		// otherwise.
      		if (signer.getUnsignedAttributes() == null)
      			return sellos;
     		Attribute att = (Attribute)signer.getUnsignedAttributes().get(CadESBuilder.OID_TIMESTAMP_SIGNER);
     		if (att != null)
     		{
    			ASN1Set values = att.getAttrValues();
    			for (int ia = 0; ia < values.size(); ia++)
    			{
    				// Each attribute value is one complete token, so it is DER-encoded on its own
    				// and parsed as CMS SignedData.
    				DEREncodable token = (DEREncodable)values.getObjectAt(ia);
    				encoded = token.getDERObject().getDEREncoded();
    				contentInfo = new CMSSignedData(encoded);
    				tst = new TimeStampToken(contentInfo);
    				// The TSA's own SignerInformation is found by the token's SID, and
    				// UtilCustodia.getDigestSignature derives the signature digest from it with
    				// the caller's algorithm.
    				signerSello = (SignerInformation)contentInfo.getSignerInfos().get(tst.getSID());
    				sello = new SelloData();
    				sello.setFechaSellado(new Timestamp(tst.getTimeStampInfo().getGenTime().getTime()));
    				sello.setEncoded(encoded);
    				sello.setTipo(TipoSello.FIRMANTE.getCodigoLOV());
    				// The algorithm recorded is the caller's, not read from the token.
    				sello.setAlgoritmo(algoritmoHash);
    				// The message digest is the imprint the TSA actually stamped.
    				sello.setMessageDigest(tst.getTimeStampInfo().getMessageImprintDigest());
    				sello.setSignaturaDigest(UtilCustodia.getDigestSignature(signerSello, algoritmoHash));
    				sellos.pushData(sello);
    			}
   			}
     		return sellos;
    	}
      	catch (IOException iox)
    	{
    		throw new GeneracionSelloException(iox,false);
    	}
    	catch (TSPException tex)
    	{
    		throw new GeneracionSelloException(tex,false);
    	}
    	catch (CMSException cex)
    	{
    		throw new GeneracionSelloException(cex,false);
    	}
    }
    
    /**
     * Same result as the SignerInformation overload, but the tokens come already parsed as
     * DatosSelloTiempo. A null list gives an empty result. Any exception, checked or runtime,
     * becomes a GeneracionSelloException.
     */
    public static SelloListadoData recuperarSellosFirmanteSigner(ArrayList<DatosSelloTiempo> sellosTiempo, String algoritmoHash)
		throws CustodiaException
    {
    	SelloListadoData sellos = new SelloListadoData();
		SelloData sello = null;
		TimeStampToken tst = null;
		CMSSignedData contentInfo = null;
		SignerInformation signerSello = null;
		try
		{
			if (sellosTiempo != null)
			{
				for (DatosSelloTiempo selloTiempo:sellosTiempo)
				{
					tst = selloTiempo.getTst();
					// Re-encoding the token gives the CMS SignedData needed to reach the TSA
					// signer by SID.
					contentInfo = new CMSSignedData(tst.getEncoded());
					signerSello = (SignerInformation)contentInfo.getSignerInfos().get(tst.getSID());
					sello = new SelloData();
					sello.setFechaSellado(new Timestamp(tst.getTimeStampInfo().getGenTime().getTime()));
					sello.setEncoded(tst.getEncoded());
					sello.setTipo(TipoSello.FIRMANTE.getCodigoLOV());
					sello.setAlgoritmo(algoritmoHash);
					sello.setMessageDigest(tst.getTimeStampInfo().getMessageImprintDigest());
					sello.setSignaturaDigest(UtilCustodia.getDigestSignature(signerSello, algoritmoHash));
					sellos.pushData(sello);
				}
			}
			return sellos;
		}
		catch (IOException iox)
		{
			throw new GeneracionSelloException(iox,false);
		}
		catch (Exception ex)
		{
			throw new GeneracionSelloException(ex,false);
		}
    }

    
    /**
     * Finds the signer whose signature digest equals fim.getDigest(), then returns the archive
     * time stamp whose generation time equals fecha to the millisecond. Returns null when no
     * signer matches, or when no archive stamp has that exact time.
     */
    public static SelloData recuperarSelloArchivadoFirmanteFecha(CMSSignedData CadES_A, FirmanteData fim, Timestamp fecha, String algoritmoHash)
		throws CustodiaException
    {
    	SelloData sello = null;
    	ArrayList listSigners = null;
    	AttributeTable unsignedattributes = null;
      	Attribute attribute = null;
      	SignerInformation signer = null;
  		byte[] digest = null;
  		ASN1Set values = null;
  		byte[] encoded = null;
			CMSSignedData contentInfo = null;
			TimeStampToken tst = null;
			SignerInformation signerSello = null;
    	try
    	{
    		listSigners = new ArrayList(CadES_A.getSignerInfos().getSigners());
	  		    		
	  		for (int i=0;i<listSigners.size();i++)
			{
	  			signer = (SignerInformation)listSigners.get(i);
	  			digest = UtilCustodia.getDigestSignature(signer, algoritmoHash);
	  			// Signers are identified by digest, not by SID, so fim.getDigest() must have been
	  			// computed with the same algorithmoHash.
	  			if (Arrays.equals(fim.getDigest(), digest))
	  			{
	  				unsignedattributes = signer.getUnsignedAttributes();
	  				// The first matching signer decides the result, so a missing attribute table
	  				// or archive attribute returns null without looking at later signers.
	  				if (unsignedattributes == null)
	  					return null; 
	          		attribute = (Attribute)unsignedattributes.get(CadESBuilder.OID_ARCHIVE_TIMESTAMP);
	          		if (attribute == null)
	          		{
	          			return null;
	          		}
		            values = attribute.getAttrValues();
		    		for (int v=0;v<values.size();v++)
		    		{	
		    			encoded = values.getObjectAt(v).getDERObject().getEncoded();
		    			contentInfo = new CMSSignedData(encoded);
		    			tst = new TimeStampToken(new CMSSignedData(encoded));
		    			// Exact millisecond equality. For example, a token generated at 1000 ms
		    			// matches a fecha of 1000 ms but not one of 1001 ms.
		    			if (tst.getTimeStampInfo().getGenTime().getTime() == fecha.getTime())
		    			{
		    				signerSello = (SignerInformation)contentInfo.getSignerInfos().get(tst.getSID());
		    				sello = new SelloData();
		    				sello.setFechaSellado(new Timestamp(tst.getTimeStampInfo().getGenTime().getTime()));
		    				sello.setEncoded(encoded);
	  						// The type set here is FIRMANTE, the same value the other recuperar
	  						// methods use.
	  						sello.setTipo(TipoSello.FIRMANTE.getCodigoLOV());
		    				sello.setAlgoritmo(algoritmoHash);
		    				sello.setMessageDigest(tst.getTimeStampInfo().getMessageImprintDigest());
		    				sello.setSignaturaDigest(UtilCustodia.getDigestSignature(signerSello, algoritmoHash));
		    				return sello;
		    			}
		    		}
	  			}
			}
    		return null;
    	}
    	catch (CMSException cmx)
    	{
    		throw new GeneracionSelloException(cmx,false);
    	}
    	catch (IOException iox)
    	{
    		throw new GeneracionSelloException(iox,false);
    	}
    	catch (TSPException tsx)
    	{
    		throw new GeneracionSelloException(tsx,false);
    	}
    }
    
    
    /**
     * Like recuperarSelloArchivadoFirmanteFecha, but it reads the time stamp stored under
     * OID_TIMESTAMP_CADES_C and applies no date filter. It returns null when no signer's digest
     * matches fim or when the matching signer lacks that attribute.
     */
    public static SelloData recuperarSelloCustodiaFirmante(CMSSignedData CadES_X_Long_Type_1, FirmanteData fim, String algoritmoHash)
		throws CustodiaException
    {
    	SelloData sello = null;
    	ArrayList listSigners = null;
    	AttributeTable unsignedattributes = null;
      	Attribute attribute = null;
      	SignerInformation signer = null;
  		byte[] digest = null;
  		ASN1Set values = null;
  		byte[] encoded = null;
			CMSSignedData contentInfo = null;
			TimeStampToken tst = null;
			SignerInformation signerSello = null;
    	try
    	{
    		listSigners = new ArrayList(CadES_X_Long_Type_1.getSignerInfos().getSigners());
         		    		
        	for (int i=0;i<listSigners.size();i++)
		 	{		
		 		signer = (SignerInformation)listSigners.get(i);
      			digest = UtilCustodia.getDigestSignature(signer, algoritmoHash);
      			if (Arrays.equals(fim.getDigest(), digest))
	  			{
	  				unsignedattributes = signer.getUnsignedAttributes();
	  				if (unsignedattributes == null)
	  					return null;
	          		attribute = (Attribute)unsignedattributes.get(CadESBuilder.OID_TIMESTAMP_CADES_C);
	          		if (attribute == null)
	          		{
	          			return null;
	           		}
		            values = attribute.getAttrValues();
		   			// Only the first attribute value is read. Any further values under the same
		   			// OID are ignored.
		   			encoded = values.getObjectAt(0).getDERObject().getEncoded();
		   			contentInfo = new CMSSignedData(encoded);
		   			tst = new TimeStampToken(new CMSSignedData(encoded));
		   			signerSello = (SignerInformation)contentInfo.getSignerInfos().get(tst.getSID());
    				sello = new SelloData();
    				sello.setFechaSellado(new Timestamp(tst.getTimeStampInfo().getGenTime().getTime()));
    				sello.setEncoded(encoded);
  					sello.setTipo(TipoSello.FIRMANTE.getCodigoLOV());
    				sello.setAlgoritmo(algoritmoHash);
    				sello.setMessageDigest(tst.getTimeStampInfo().getMessageImprintDigest());
    				sello.setSignaturaDigest(UtilCustodia.getDigestSignature(signerSello, algoritmoHash));
		    		return sello;
		    	}
  			}	
    		return null;
    	}
    	catch (CMSException cmx)
    	{
    		throw new GeneracionSelloException(cmx,false);
    	}
    	catch (IOException iox)
    	{
    		throw new GeneracionSelloException(iox,false);
    	}
    	catch (TSPException tsx)
    	{
    		throw new GeneracionSelloException(tsx,false);
    	}
    }

    /**
     * Gets a token over an already computed digest and wraps it as a SelloData, recording the
     * token, the URL that granted it and the generation time. The caller sets the type. Failures
     * arrive as the CustodiaException kept by the URL loop.
     */
    public static SelloData sellar(byte[] digest, String digestAlgorithm)
    	throws CustodiaException
    {
  		SelloData sel = null;
  		es.bralera.signatura.sellado.TimeStampResponse rsp = null;
  		TimeStampToken tspToken = null;
  		SignerInformation signerSello = null;
    	try
		{
			rsp = enviarPeticionSello(null, digest, digestAlgorithm);
			// No token means either every active URL failed, so the last failure is rethrown, or
			// no URL was tried at all because none is active or the list is empty.
			if (rsp.getTspRsp() == null)
			{
				if (rsp.getCux() == null)
					throw new GeneracionSelloException(" No existe ninguna URL de sellado activa ",false);
				throw rsp.getCux();
			}
			tspToken = rsp.getTspRsp().getTimeStampToken();
			// The TSA certificate is present because the digest-based request sets certReq.
			signerSello = (SignerInformation)tspToken.toCMSSignedData().getSignerInfos().get(tspToken.getSID());
			sel = new SelloData();
  			sel.setEncoded(tspToken.getEncoded());
  			// The digest that was sent is stored. The URL loop has already checked that the
  			// token's imprint equals it.
  			sel.setMessageDigest(digest);
  			sel.setSignaturaDigest(UtilCustodia.getDigestSignature(signerSello, digestAlgorithm));
  			sel.setAlgoritmo(digestAlgorithm);
  			sel.setUrl(rsp.getUrl());
  			Timestamp fechaSellado = new Timestamp(tspToken.getTimeStampInfo().getGenTime().getTime());
  			sel.setFechaSellado(fechaSellado);
			return sel;
		}
		catch (IOException iox)
		{
			throw new GeneracionSelloException(iox,false);
		}
    }

    /**
     * Envia una peticion de sello ya hecha (la de un cliente, TimestampProxyServlet) a las URL de
     * sellado configuradas, en su orden, hasta que una la concede.
     *
     * @return la respuesta concedida y su URL, o el error de la ultima URL que fallo; ambos null
     * si no hay ninguna URL de sellado activa.
     */
    public static es.bralera.signatura.sellado.TimeStampResponse enviarPeticionSello(TimeStampRequest tspReq)
    	throws IOException
    {
    	return enviarPeticionSello(tspReq, null, null);
    }

    /**
     * The URL loop of sellar and enviarPeticionSello. With a digest the request is made for each
     * URL (its application id, a new nonce); otherwise tspReq is sent as is. A granted reply whose
     * token does not echo the request's nonce or digest, or that the TSA certificate asked for does
     * not verify, is rejected and the next URL is tried. Any exception
     * from one URL is kept and the next URL is tried, so only the last failure is reported.
     */
    private static es.bralera.signatura.sellado.TimeStampResponse enviarPeticionSello(TimeStampRequest tspReq, byte[] digest, String digestAlgorithm)
    	throws IOException
    {
    	// The loop keeps two replies apart: respuesta holds the latest reply received, and tspRsp
    	// is set only once a reply passes every check.
    	UrlSelladoDAO urlSelladoDAO = null;
		UrlSelladoListadoData listUrlSel= null;
  		UrlSelladoData urlSel = null;
  		CustodiaException cux = null;
  		TimeStampRequestGenerator tspReqGen = null;
  		TimeStampResponse tspRsp = null;
  		TimeStampResponse respuesta = null;
  		URL url = null;
		urlSelladoDAO = UrlSelladoDAO.getDAO();
		listUrlSel = urlSelladoDAO.getListaURLSellado();
		// The loop stops as soon as a reply is accepted.
		for (int i=0;i< listUrlSel.getNumeroFilas() && tspRsp == null;i++)
		{
			urlSel = (UrlSelladoData)listUrlSel.getData(i);
			if (digest != null)
			{
				// A new generator and request are built for each URL, so an application id from
				// one URL never leaks into the request for the next. The request is built even for
				// inactive URLs, which are then skipped.
				tspReqGen = new TimeStampRequestGenerator();
				// Asking the TSA to include its certificate is what lets the check after a granted
				// reply, and later verification, find the signer certificate inside the token.
				tspReqGen.setCertReq(true);
				if (urlSel.getApplicationId() != null)
				{
					tspReqGen.addExtension(OID_MAP_TSA2, false,new DEROctetString(urlSel.getApplicationId().getBytes()));
					tspReqGen.setReqPolicy(OID_MAP_TSA2);
				}
				// The nonce is the current time in milliseconds. For example, a request made at
				// 1700 ms carries nonce 1700, and the reply must echo 1700.
				tspReq = tspReqGen.generate(digestAlgorithm, digest, BigInteger.valueOf(System.currentTimeMillis()));
			}
			// Inactive rows are skipped without touching cux, so if every row is inactive the
			// result has neither a reply nor an error.
			if (urlSel.isActiva())
			{
				try
				{
					try
					{
						url = new URL( urlSel.getNombre() );
						BitLog.debug("UnidadSellado: Vamos a sellar con la URL de sellado: " + url);
					}
					catch (MalformedURLException urle)
					{
						// Handles schemes that java.net.URL does not know by building the URL with
						// the stream handler from AFirmaURLStreamHandlerFactoryImpl, keyed on the
						// text before the first colon. A name with no colon makes substring throw,
						// and that runtime exception is kept as the URL's error by the generic
						// catch.
						String protocol = urlSel.getNombre().substring(0, urlSel.getNombre().indexOf(":"));
				          url = new URL (null, urlSel.getNombre(),	new AFirmaURLStreamHandlerFactoryImpl().createURLStreamHandler(protocol));
				         BitLog.debug("UnidadSellado: Ha ocrrido un eror de MalformdedURLException. Nueva URL de sellado: " + url);
					}
					URLConnection conn = url.openConnection();
					// The connection class chosen by the URL's handler decides the transport:
					// plain HTTP(S) POST or the RFC3161Connection streams. Any other kind of
					// connection counts as a failure for this URL.
					if (conn instanceof HttpURLConnection)
						respuesta = getHTTPTimestamp((HttpURLConnection) conn, tspReq);
					else if (conn instanceof RFC3161Connection)
						respuesta = getRFC3161TimeStamp((RFC3161Connection) conn, tspReq);
					else
						throw new GeneracionSelloException("El protocolo utilizado para la peticion del timestamp es desconocido. " + url.toExternalForm(),false);
						 
					// Only GRANTED is accepted. Other statuses, including grantedWithMods, are
					// recorded as this URL's error, with the TSA status text.
					if (respuesta.getStatus() == PKIStatus.GRANTED)
					{
						BitLog.debug("UnidadSellado: Sello obtenido con exito");
						// For a client request without a nonce, the check below is skipped.
						BigInteger nonceRsp = respuesta.getTimeStampToken().getTimeStampInfo().getNonce();
						// A reply that does not echo our nonce is rejected and the next URL is
						// tried.
						if (tspReq.getNonce() != null && !tspReq.getNonce().equals(nonceRsp))
						{
							throw new GeneracionSelloException("El nonce del la respuesta del TSA no coincide con el nonce enviado en la peticion ",false);
						}
						// Nor is a token over another digest, or one that the TSA certificate it was asked
						// to carry does not verify.
						TimeStampToken token = respuesta.getTimeStampToken();
						if (!Arrays.equals(tspReq.getMessageImprintDigest(), token.getTimeStampInfo().getMessageImprintDigest())
								|| !tspReq.getMessageImprintAlgOID().equals(token.getTimeStampInfo().getMessageImprintAlgOID()))
							throw new GeneracionSelloException("El sello del TSA no corresponde al resumen enviado en la peticion ",false);
						if (tspReq.getCertReq())
							token.validate((X509Certificate) token.getCertificatesAndCRLs("Collection", "BC").getCertificates(token.getSID()).iterator().next(), "BC");
						tspRsp = respuesta;
					}
					else
					{
						String error = respuesta.getStatusString();
						BitLog.debug("UnidadSellado: Sello no obtenido con exito:" + error);
						// A refusal does not throw, so no later catch handles it. The error is
						// kept, and the loop goes on to the next URL.
						cux = new GeneracionSelloException(" Error " + error + " generando sello en el TSA: " + urlSel.getNombre(),false);
					}
				}
				catch (MalformedURLException mux)
				{
					cux = new GeneracionSelloException(mux,false);
				}
				catch (IOException iox)
				{
					cux = new GeneracionSelloException(iox,false);
				}
				catch (TSPException tex)
				{
					cux = new GeneracionSelloException(tex,false);
				}
				catch (GeneracionSelloException gsx)
				{
					// Checked before the generic Exception catch so that rejections raised above
					// keep their own message instead of being wrapped again.
					cux = gsx;
				}
				catch (Exception ex)
				{
					cux = new GeneracionSelloException(ex,false);
				}
			}
		}
		// urlSel still points to the row that produced the reply, because the loop ended right
		// after that success.
		if (tspRsp != null)
			return new es.bralera.signatura.sellado.TimeStampResponse(tspRsp, null, urlSel.getNombre());
		// If no URL succeeds, cux holds the error of the last active URL that failed.
		return new es.bralera.signatura.sellado.TimeStampResponse(null, cux, null);
    }
    
   
    
    /**
     * Sends the DER request over the RFC3161Connection's output stream and reads one ASN.1 object
     * as the TimeStampResp. The reply is read before either stream is closed.
     */
    private static TimeStampResponse getRFC3161TimeStamp(RFC3161Connection conn, TimeStampRequest req) throws IOException, TSPException, CMSException
    {
    	TsaOutputStream dataoutputstream = conn.getTsaOutputStream();
    	dataoutputstream.write(req.getEncoded());
    	dataoutputstream.flush();
    	// readObject returns a single ASN.1 object, so the reply must be one complete structure on
    	// the stream.
    	TimeStampResponse tsr = new TimeStampResponse(TimeStampResp.getInstance(conn.getTsaInputStream().readObject()));
    	dataoutputstream.close();
		conn.getTsaInputStream().close();
    	return tsr;
   }
    
    /**
     * Posts the DER request with the media types RFC 3161 defines for HTTP. Only status 200 is
     * parsed as a reply; any other status throws, with the code and URL in the message.
     */
    private static TimeStampResponse getHTTPTimestamp(HttpURLConnection httpUrlConnection, TimeStampRequest tspReq)
	throws GeneracionSelloException, IOException, TSPException
	{
      	TimeStampResponse tspRsp = null;
      	BufferedOutputStream bos = null;
		httpUrlConnection.setRequestProperty("Content-Type","application/timestamp-query");
		httpUrlConnection.setRequestProperty("Accept","application/timestamp-reply");
		// Output must be enabled before getOutputStream is called, otherwise the connection
		// refuses to give one.
		httpUrlConnection.setDoOutput(true);
		
		// 10000 ms each for connecting and for reading, so one slow TSA holds up the URL loop for
		// at most about 20 s before the next URL is tried.
		httpUrlConnection.setConnectTimeout(10000);
		httpUrlConnection.setReadTimeout(10000);
		bos = new BufferedOutputStream(httpUrlConnection.getOutputStream());
		bos.write(tspReq.getEncoded());
		bos.flush();
		
		// getResponseCode sends the buffered request and waits for the reply, so it has to come
		// after the flush.
		int httpStatus = httpUrlConnection.getResponseCode();
		if (httpStatus == 200) 
		{
			tspRsp = new TimeStampResponse(httpUrlConnection.getInputStream());
			return tspRsp;
    	}
		else 
			throw new GeneracionSelloException(" Error " + httpStatus + " conectando con URL: " + httpUrlConnection.getURL().toExternalForm(),false);
	}
    
	/**
	 * Computes the archive time stamp input by concatenating, in this order, the encoded
	 * ContentInfo, every certificate, every CRL and the encoded SignerInfo. It hashes the result
	 * with algoritmo and stamps it as type ARCHIVADO. Anyone re-computing this digest must follow
	 * the same order.
	 */
	public static SelloData obtenerSelloArchivadoSigner(CertStore certStore, ContentInfo contentInfo, SignerInfo signer, String algoritmo)
		throws CustodiaException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		X509Certificate x509cert = null;
		X509CRL x509crl = null;
		SelloData sello = null;
    	try
    	{
    		bos.write(contentInfo.getEncoded());
    		// A null selector returns every certificate in the store. The getCRLs call below works
    		// the same way for CRLs.
    		ArrayList certificates = new ArrayList(certStore.getCertificates(null));
    		for (int i=0;i<certificates.size();i++)
    		{
    			x509cert = (X509Certificate)certificates.get(i);
    			// Certificates are written in the order the store returns them, and that order
    			// becomes part of the digested bytes.
    			bos.write(x509cert.getEncoded());
    		}
    		ArrayList crls = new ArrayList(certStore.getCRLs(null));
    		for (int i=0;i<crls.size();i++)
    		{
    			x509crl = (X509CRL)crls.get(i);
    			bos.write(x509crl.getEncoded());
    		}
    		bos.write(signer.getEncoded());
    		byte[] digest = UtilCustodia.getDigest(bos.toByteArray(), algoritmo);
    		sello = sellar(digest, algoritmo);
    		// Setting the type after sellar is needed because sellar leaves it unset.
    		sello.setTipo(TipoSello.ARCHIVADO.getCodigoLOV());
    		return sello;
    	}
    	catch (IOException iox)
    	{
    		throw new GeneracionSelloException(iox,false);
    	}
    	catch (CertStoreException cex)
    	{
    		throw new GeneracionSelloException(cex,false);
    	}
    	catch (CertificateEncodingException cnex)
    	{
    		throw new GeneracionSelloException(cnex,false);
    	}
    	catch (CRLException crlx)
    	{
    		throw new GeneracionSelloException(crlx,false);
    	}

	}
    
	/**
	 * The signature time stamp covers a digest of the signer's signature value only, which is
	 * computed with the same algorithm that is requested from the TSA.
	 */
	public static SelloData obtenerSelloFirmanteSigner(SignerInformation signer, String algoritmo)
		throws CustodiaException
	{
  		SelloData sello = null;
		byte[] digestSignaturaBytes = UtilCustodia.getDigest(signer.getSignature(), algoritmo);
  		sello = sellar(digestSignaturaBytes, algoritmo);
  		sello.setTipo(TipoSello.FIRMANTE.getCodigoLOV());
  		return sello;
	}
	
	/**
	 * Builds the custodia stamp input by concatenating the signature value with the encoded value
	 * sets of the signature time stamp, the complete certificate references and the complete
	 * revocation references, in that order. It hashes the result and stamps it as type CUSTODIA. A
	 * missing attribute table or a missing attribute throws, naming the signer's subject.
	 */
	public static SelloData obtenerSelloCustodiaSigner(SignerInformation signer, String algoritmo)
		throws CustodiaException
	{
		AttributeTable unsignedAttributes = null;
		Attribute timeStampToken = null;
		Attribute certificateReferences = null;
		Attribute revocationReferences = null;
  		ByteArrayOutputStream bos = new ByteArrayOutputStream();
  		SelloData sello = null;
  		try
  		{
			unsignedAttributes = signer.getUnsignedAttributes();
			if (unsignedAttributes == null)
				throw new GeneracionSelloException("No se encuentran los atributos no firmados del signer " 
						+ signer.getSID().getSubjectAsString(),false);
			byte[] signaturaBytes = signer.getSignature();
			bos.write(signaturaBytes);
			timeStampToken = (Attribute)unsignedAttributes.get(CadESBuilder.OID_TIMESTAMP_SIGNER);
			if (timeStampToken == null)
				throw new GeneracionSelloException("No se encuentra el TimeStampToken del signer " 
						+ signer.getSID().getSubjectAsString(),false);
			// getAttrValues().getEncoded() encodes the whole SET of values, so the digest covers
			// every token under this attribute, not just the first.
			byte[] timeStampTokenBytes  = timeStampToken.getAttrValues().getEncoded();
			bos.write(timeStampTokenBytes);
			certificateReferences = (Attribute)unsignedAttributes.get(CadESBuilder.OID_CERTIFICATE_REFERENCES);
			if (certificateReferences == null)
				throw new GeneracionSelloException("No se encuentran laS CertificateCompleteReferences del signer " 
						+ signer.getSID().getSubjectAsString(),false);
			byte[] certificateReferencesBytes = certificateReferences.getAttrValues().getEncoded();
			bos.write(certificateReferencesBytes);
			revocationReferences = (Attribute)unsignedAttributes.get(CadESBuilder.OID_REVOCATION_REFERENCES);
			if (revocationReferences == null)
				throw new GeneracionSelloException("No se encuentran laS RevocationCompleteReferences del signer " 
						+ signer.getSID().getSubjectAsString(),false);
			byte[] revocationReferencesBytes = revocationReferences.getAttrValues().getEncoded();
			bos.write(revocationReferencesBytes);
			// The bytes are hashed only after all four parts are present, so a partial input is
			// never stamped.
			byte[] digest = UtilCustodia.getDigest(bos.toByteArray(), algoritmo);
	  		sello = sellar(digest, algoritmo);
	  		sello.setTipo(TipoSello.CUSTODIA.getCodigoLOV());
			return sello;
  		}
  		catch (IOException iox)
  		{
  			throw new GeneracionSelloException(iox,false);
  		}
	}    
	/**
	 * Verifies with current certificate validation. No firmante (null) gives the custodia wording
	 * in chain errors.
	 */
	public static void verificarSello(SelloData sello, String firmante)
    	throws CustodiaException
    {
		verificarSelloInterno(sello, firmante,false);
    }
	
    /**
     * Verifies with the validation context of the petición linked to this seal, through
     * UtilCustodia.validarCertificados(chain, idPeticion).
     */
    public static void verificarSelloHistorico(SelloData sello, String firmante)
        throws CustodiaException
    {
        verificarSelloInterno(sello, firmante, true);
    }

	
	/**
	 * Steps, in order: parse the stored token; build the TSA certificate chain from the
	 * certificates it carries; validate each certificate and stop at the first failure; check the
	 * token's signature against the first chain certificate; compare the token's imprint with the
	 * stored message digest. A NullPointerException becomes UnknownException, and the boolean
	 * passed to VerificacionSelloException varies with the cause.
	 */
	private static void verificarSelloInterno(SelloData sello, String firmante, boolean usarHistorico)
    throws CustodiaException
	{
		TimeStampToken tst = null;
		try
		{
			tst = new TimeStampToken(new CMSSignedData(sello.getEncoded()));
			if (tst != null)
			{
				CertStore certStore = tst.getCertificatesAndCRLs("Collection", "BC");
				// The chain starts from the token's SID, so index 0 is taken as the TSA
				// certificate further down.
				ArrayList cadenaCertificacion = UtilCustodia.obtenerCadenaCertificacion(certStore, tst.getSID());
				if (cadenaCertificacion == null || cadenaCertificacion.size() == 0)
					throw new VerificacionSelloException("No se puede obtener el certificado o cadena de certificacion del sello ",false);
				ArrayList listResultadosValidacion = null;
				if (usarHistorico)
				{
					// Seals used for historic validation must have at least one petición. The
					// first row returned is the one used.
					PeticionDAO peticionDAO = PeticionDAO.getDAO();
					BitLog.debug("Id Sello = " + sello.getId());
					PeticionListadoData peticionListadoData = peticionDAO
							.getPeticionesSello(sello.getId());
					PeticionData pet = (PeticionData) peticionListadoData
							.getData(0);
					Integer idPeticion = new Integer(pet.getId().intValue());
					BitLog
							.debug("Recuperando petici\u00f3n: " + idPeticion
									+ " para el firmante: " + firmante
									+ " y sello: " + sello.getId());
					listResultadosValidacion = UtilCustodia
							.validarCertificados(cadenaCertificacion,
									idPeticion);
				}
				else
					listResultadosValidacion = UtilCustodia.validarCertificados(cadenaCertificacion);
				// The results are stored on the seal before the checks below, so the caller can
				// read them even when an exception follows.
				sello.setResultadosValidacion(listResultadosValidacion);
				boolean certificadoValido = false;
				// The loop stops at the first certificate that is invalid or could not be
				// validated. An empty result list passes this step.
				for (int i=0;i<listResultadosValidacion.size();i++)
				{
					String causa = "";
					ResultadoValidacionCertificado resultadoValidacion = (ResultadoValidacionCertificado)listResultadosValidacion.get(i);
					if (resultadoValidacion.getValidado())
					{
						certificadoValido = resultadoValidacion.getValido();
						if (!certificadoValido)
							causa = resultadoValidacion.getMensajeCausa(resultadoValidacion.getCausaNoValido());
					}
					else
					{
						// A certificate that could not be validated at all counts as invalid, and
						// every recorded cause is joined into the message.
						ArrayList listCausas = resultadoValidacion.getListaCausasNoValidado();
						for (int j=0;j<listCausas.size();j++)
							causa += resultadoValidacion.getMensajeCausa((Throwable)listCausas.get(j)) + "/n ";
						certificadoValido = false;
					}
					if (!certificadoValido)
					{
						if (firmante != null)
							throw new CertificadoNoValidoException("La cadena de certificacion del sello del firmante "
									+ firmante + " no es valida o no se puede validar: " + causa);
						else
							throw new CertificadoNoValidoException("La cadena de certificacion del sello de custodia no es valida o no se puede validar: " + causa);
					}
				}
				
				

    			// Chain validation alone does not prove the TSA signed this token, so the token's
    			// signature is checked against the chain's first certificate.
    			X509Certificate timeStampCertificate = (X509Certificate)cadenaCertificacion.get(0);
    			tst.validate(timeStampCertificate, "BC");
    			
		    	TimeStampTokenInfo tsTokenInfo = tst.getTimeStampInfo();
		    	byte[] digestSello = tsTokenInfo.getMessageImprintDigest();
		    	byte[] digestSelloData = sello.getMessageDigest();
		    	// Digests of different lengths fail at once. Otherwise the bytes are compared one
		    	// by one, and the loop stops at the first difference.
		    	boolean timeStampVerified = (digestSello.length == digestSelloData.length);
				for (int i = 0; i< digestSello.length && timeStampVerified; i++)
				{
					timeStampVerified = timeStampVerified && (digestSello[i] == digestSelloData[i]);
				}
				if (!timeStampVerified)
				{
					String error = "";
					// The stored firmante only selects the wording of the error. A blank value
					// gives the generic message.
					if (!BitCadena.esCadenaVacia(firmante))
						error = "El content digest del documento y el del sello de tiempo del " + firmante + " no coinciden, por tanto no se puede asegurar que el sello de tiempo del documento sea v\u00ef\u00bf\u0153lido ";
					else
						error = "El content digest del documento y el del sello de tiempo no coinciden, por tanto no se puede asegurar que el sello de tiempo del documento sea v\u00ef\u00bf\u0153lido ";
					throw new VerificacionSelloException(error,true);
				}
			}
		}
		catch (NullPointerException nex)
		{
			// A NullPointerException from missing data or results becomes UnknownException, not a
			// verification failure.
			throw new UnknownException(nex);
		}
		catch (IOException iox)
		{
			throw new VerificacionSelloException(iox, false);
		}
		catch (TSPException tex)
		{
			throw new VerificacionSelloException(tex, true);
		}
		catch (CMSException cex)
		{
			throw new VerificacionSelloException(cex, false);
		}
		catch (NoSuchProviderException nspx)
		{
			throw new VerificacionSelloException(nspx, false);
		}
		catch (NoSuchAlgorithmException nsax)
		{
			throw new VerificacionSelloException(nsax,false);
		}
		catch (CertStoreException cex)
		{
			throw new VerificacionSelloException(cex,false);
		}
		catch (CertificateNotYetValidException cnyex)
		{
			throw new VerificacionSelloException(cnyex,true);
		}
		catch (CertificateExpiredException cex)
		{
			throw new VerificacionSelloException(cex,true);
		}
		catch (CustodiaException cux)
		{
			// CustodiaException subclasses raised above are rethrown unchanged so the generic
			// catch does not wrap them.
			throw cux;
		}
		catch (Exception ex)
		{
			throw new UnknownException(ex);
		}
	}
	
}
