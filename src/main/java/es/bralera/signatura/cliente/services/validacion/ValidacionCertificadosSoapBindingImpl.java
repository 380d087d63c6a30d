/*
 * Implements the contract by pure delegation. Each operation gets a fresh bean through
 * getValidacion and returns that bean's result for the same argument unchanged.
 */
package es.bralera.signatura.cliente.services.validacion;

/**
 * The ValidacionCertificados SOAP service (published by Axis, WEB-INF/server-config.wsdd): each
 * call goes to the Validacion EJB of the server.
 */
public class ValidacionCertificadosSoapBindingImpl implements Validacion{
	public java.lang.String validate(java.lang.String in0) throws java.rmi.RemoteException {
        return getValidacion().validate(in0);
    }

	public java.lang.String getListaCertificadoRaizXML() throws java.rmi.RemoteException {
        return getValidacion().getListaCertificadoRaizXML();
    }

	public java.lang.String validate_v2(java.lang.String in0) throws java.rmi.RemoteException {
        return getValidacion().validate_v2(in0);
    }

	/**
	 * Each invocation looks up the "Validacion" home, casts it and calls create. A creation
	 * failure is rethrown as RemoteException, keeping the original message and cause.
	 */
	private es.bralera.signatura.ejb.Validacion getValidacion() throws java.rmi.RemoteException {
        try {
            return ((es.bralera.signatura.ejb.ValidacionHome) es.bralera.signatura.utils.BitJsp.getHome("Validacion")).create();
        }
        catch (javax.ejb.CreateException cex) {
            throw new java.rmi.RemoteException(cex.getMessage(), cex);
        }
    }

}
