package es.bralera.signatura.cliente.services.validacion;

public class ValidacionCertificadosSoapBindingImpl implements Validacion{
	public java.lang.String validate(java.lang.String in0) throws java.rmi.RemoteException {
        return null;
    }

	public java.lang.String getListaCertificadoRaizXML() throws java.rmi.RemoteException {
        return null;
    }

	public java.lang.String validate_v2(java.lang.String in0) throws java.rmi.RemoteException {
        return null;
    }

}
