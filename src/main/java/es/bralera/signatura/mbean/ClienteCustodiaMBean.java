/*
 * Declares the JBoss service management interface for a document custody client. It exposes the
 * user, password and service URL as attributes, plus operations that store a document and return a
 * byte array. Other operations act on an already stored document through a string identifier, or
 * through a hash for consultarReservaDocumento. Every operation can fail with RemoteException.
 */
package es.bralera.signatura.mbean;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;

import org.jboss.system.ServiceMBean;

public interface ClienteCustodiaMBean extends ServiceMBean
{
	public String getUsuario();
	public void setUsuario(String usuario);
	
	public String getPassword();
	public void setPassword(String password);
	
	public String getUrlServicioCustodia();
	public void setUrlServicioCustodia(String urlServicioCustodia); 
	
	/**
	 * The four custodiar operations share one signature: the document content as an in-memory
	 * stream, its name and two external codes. They differ only in the signature format named by
	 * each method.
	 */
	public byte[] custodiarDocumentoSMIME( ByteArrayInputStream datos, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
	throws RemoteException;

	public byte[] custodiarDocumento( ByteArrayInputStream datos, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
	throws RemoteException;
	
	public byte[] custodiarPDFFirmado( ByteArrayInputStream datos, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento) 
	throws RemoteException;

	public byte[] custodiarDocumentoXAdES( ByteArrayInputStream datos, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
	throws RemoteException;
	
	/**
	 * From here on, each operation takes only a string key instead of content, and returns its
	 * result as raw bytes.
	 */
	public byte[] purgarDocumento(String identificador)
	throws RemoteException;
	 
	public byte[] recuperarDocumento(String identificador)
	throws RemoteException;
	 
	public byte[] eliminarDocumento(String identificador)
	throws RemoteException;
	 
	public byte[] verificarDocumento(String identificador)
	throws RemoteException;
	 
	public byte[] obtenerInformeDocumento(String identificador)
	throws RemoteException;
 
	public byte[] consultarDocumento(String identificador)
	throws RemoteException;

	public byte[] reservarDocumento(String identificador)
	throws RemoteException;

	public byte[] reservarDocumento_v2(String identificador)
	throws RemoteException;

	/**
	 * Unlike the operations above, this one is keyed by a hash rather than a document identifier.
	 */
	public byte[] consultarReservaDocumento(String hash)
	throws RemoteException;
}
