/*
 * Performs one HTTP exchange on a connection the caller has already configured, as a Runnable so
 * it can run on its own thread. run optionally writes a request body. On HTTP 200 it parses the
 * response as a CRL or an OCSP response, depending on tipo. The result and any failure are stored
 * in fields. The caller checks isDone, then calls chech or getCRL, which rethrow the stored
 * BitException, and can call end to disconnect.
 */
package es.bralera.signatura.utils;

import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.X509CRL;

import org.bouncycastle.ocsp.OCSPResp;

public class HiloConexion implements  Runnable {
	private HttpURLConnection conexion;  
	private byte[] request=null;
	private BufferedOutputStream bos; 
	private BitException bex = null;
	private boolean done = false;
	/**
	 * Defaults to CRL, but the constructor always overwrites it.
	 */
	private int tipo = CRL;
		
	private X509CRL x509crl = null;
	private OCSPResp ocspResp = null;	
	
	public  static int CRL = 0x01;
	public  static int OCSP =  0x02;
	
	public HiloConexion(HttpURLConnection conexion, int tipo){
		this.conexion=conexion;
		this.tipo = tipo;
	}
	
	public void setRequest(byte[] request){
		this.request=request;
	}
	
	public void run(){
		try {				
			// With a null request nothing is written. Writing a body requires the caller to have
			// enabled output on the connection beforehand.
			if(request != null){
				bos=new BufferedOutputStream(conexion.getOutputStream());
				bos.write(request);
				bos.flush();
			}
			// getResponseCode sends the request if it has not been sent yet and blocks until the
			// status line arrives.
			int httpStatus = conexion.getResponseCode();			
			if(httpStatus == HttpURLConnection.HTTP_OK){
				// Any tipo other than CRL or OCSP records an error instead of reading the body.
				if (this.tipo == CRL)
					x509crl = CertificadoFactory.getCrl(conexion.getInputStream());
				else if (this.tipo == OCSP)
					ocspResp = new OCSPResp(conexion.getInputStream());
				else
					bex = new BitException ("BIT-URL002", null, "Error en la especificacion del tipo de objeto a descargar " + httpStatus, ResultadoValidacionCertificado.URL_INVALIDA);	
			}
			else{
				conexion.disconnect();
				// A non-200 status still goes on to set done, so done means the exchange finished,
				// not that it succeeded.
				bex = new BitException ("BIT-URL002", null, "Recived status from URL "+ httpStatus, ResultadoValidacionCertificado.URL_INVALIDA);
			}	
			conexion.disconnect();								
			// Left false when an IOException is caught, with bex set instead.
			done = true;
		} catch (IOException ioe) {
			bex = new BitException ("BIT-URL002", ioe, ioe.getMessage(), ResultadoValidacionCertificado.URL_INVALIDA);
		}
	}
	
	public void end(){
		conexion.disconnect();
	}
	
	public boolean isDone(){
		return this.done;
	}
	
	/**
	 * Does not consult bex; call chech first, since a failed or CRL-type run leaves this null.
	 */
	public OCSPResp getOCSPResp() throws BitException{
		return ocspResp;
	}
	
	public void chech() throws BitException{
	    if (bex != null)
	      throw bex;		
	}
	
	/**
	 * Returns null after a successful OCSP-type run.
	 */
	public X509CRL getCRL() throws BitException	{
	    if (bex != null)
		    throw bex;
	    return x509crl;
	}
	  
}
