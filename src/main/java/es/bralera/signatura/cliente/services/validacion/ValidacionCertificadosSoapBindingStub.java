package es.bralera.signatura.cliente.services.validacion;

/**
 * Client of the ValidacionCertificados SOAP service (rpc/encoded, as Axis publishes
 * ValidacionCertificadosSoapBindingImpl): each operation takes and returns a string.
 */
public class ValidacionCertificadosSoapBindingStub extends org.apache.axis.client.Stub implements es.bralera.signatura.cliente.services.validacion.Validacion {

    private static final java.lang.String NAMESPACE = "https://validacion.example/signatura/services/ValidacionCertificados";

    public ValidacionCertificadosSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super.cachedEndpoint = endpointURL;
        // Without a service, a default Axis Service is made, so createCall always has one to work
        // on.
        super.service = (service == null) ? new org.apache.axis.client.Service() : service;
    }

    /**
     * Builds a fresh Call for every invocation. Parameters are named in0, in1 and so on in array
     * order, all typed xsd:string. A ServiceException from createCall becomes an AxisFault, which
     * is a RemoteException.
     */
    private java.lang.String invoke(java.lang.String operation, java.lang.Object[] params) throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call _call = (org.apache.axis.client.Call) super.service.createCall();
            _call.setTargetEndpointAddress(super.cachedEndpoint);
            _call.setOperationName(new javax.xml.namespace.QName(NAMESPACE, operation));
            for (int i = 0; i < params.length; i++) {
                _call.addParameter("in" + i, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            }
            _call.setReturnType(org.apache.axis.Constants.XSD_STRING);
            // Headers and attachments set on the stub are copied onto each call before it is sent.
            setRequestHeaders(_call);
            setAttachments(_call);
            // The cast relies on the xsd:string return type declared above.
            return (java.lang.String) _call.invoke(params);
        } catch (javax.xml.rpc.ServiceException e) {
            throw org.apache.axis.AxisFault.makeFault(e);
        }
    }

    public java.lang.String validate(java.lang.String in0) throws java.rmi.RemoteException {
        return invoke("validate", new java.lang.Object[] {in0});
    }

    public java.lang.String getListaCertificadoRaizXML() throws java.rmi.RemoteException {
        return invoke("getListaCertificadoRaizXML", new java.lang.Object[0]);
    }

    public java.lang.String validate_v2(java.lang.String in0) throws java.rmi.RemoteException {
        return invoke("validate_v2", new java.lang.Object[] {in0});
    }
}
