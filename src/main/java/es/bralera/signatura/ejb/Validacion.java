/*
 * Remote interface for validation requests. validate and validate_v2 take and return Strings,
 * while validate_v3 takes and returns raw bytes. validateCertificateID takes a certificate's
 * serial number, an issuer-name hash as bytes, an issuer hash as a String and a UsoData, and
 * returns a ResultadoValidacionCertificado. buscaCache also declares BitException besides
 * RemoteException.
 */
package es.bralera.signatura.ejb;

import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.UsoData;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.math.BigInteger;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Validacion
    extends EJBObject
{
    public String validate (String peticion)
        throws RemoteException;

    public String validate_v2 (String peticion)
        throws RemoteException;

    public byte [] validate_v3 (byte[] peticionBinario)
        throws RemoteException;
        
	public ResultadoValidacionCertificado validateCertificateID(BigInteger serialNumber, byte[] issuerNameHash, String hashIssuer, UsoData uso)
		throws RemoteException;
        
	public PeticionData buscaCache(MetodoValidacionData metodo, CertificadoX509 certificadoData,Integer uso) 
		throws BitException,RemoteException;
        
	public String getListaCertificadoRaizXML()
		throws RemoteException;
}
