/*
 * Client-side locator for the single ValidacionCertificados port. It holds a changeable endpoint
 * address and port name and builds a new ValidacionCertificadosSoapBindingStub from them on each
 * request. A stub can be obtained by address, by service endpoint interface or by port QName.
 * Changing the address or port name only affects stubs built afterwards, because each stub
 * receives both when it is constructed.
 */
package es.bralera.signatura.cliente.services.validacion;

public class ValidacionServiceLocator extends org.apache.axis.client.Service implements ValidacionService {

    public ValidacionServiceLocator() {
    }


    public ValidacionServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public ValidacionServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for ValidacionCertificados
    private java.lang.String ValidacionCertificados_address = "https://validacion.example/signatura/services/ValidacionCertificados";

    public java.lang.String getValidacionCertificadosAddress() {
        return ValidacionCertificados_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String ValidacionCertificadosWSDDServiceName = "ValidacionCertificados";

    public java.lang.String getValidacionCertificadosWSDDServiceName() {
        return ValidacionCertificadosWSDDServiceName;
    }

    public void setValidacionCertificadosWSDDServiceName(java.lang.String name) {
        ValidacionCertificadosWSDDServiceName = name;
    }

    /**
     * Uses the configured default address. A malformed value surfaces as ServiceException, while a
     * stub construction fault yields null from the overload below.
     */
    public es.bralera.signatura.cliente.services.validacion.Validacion getValidacionCertificados() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(ValidacionCertificados_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getValidacionCertificados(endpoint);
    }

    /**
     * Builds a stub for the given URL and names its port with the current WSDD service name. An
     * AxisFault is not thrown here; it becomes a null return.
     */
    public es.bralera.signatura.cliente.services.validacion.Validacion getValidacionCertificados(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            ValidacionCertificadosSoapBindingStub _stub = new ValidacionCertificadosSoapBindingStub(portAddress, this);
            _stub.setPortName(getValidacionCertificadosWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setValidacionCertificadosEndpointAddress(java.lang.String address) {
        ValidacionCertificados_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // The check passes when the argument is Validacion or a subtype of it. A null argument
            // makes isAssignableFrom throw, and the catch below wraps that as ServiceException, so
            // the final throw only runs for an unrelated, non-null interface.
            if (es.bralera.signatura.cliente.services.validacion.Validacion.class.isAssignableFrom(serviceEndpointInterface)) {
                // Unlike getValidacionCertificados, construction faults here, including a
                // malformed address, reach the caller as ServiceException instead of null.
                ValidacionCertificadosSoapBindingStub _stub = new ValidacionCertificadosSoapBindingStub(new java.net.URL(ValidacionCertificados_address), this);
                _stub.setPortName(getValidacionCertificadosWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given port name and interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to lookup by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the namespace is ignored. The known name returns a
        // stub at the configured address without checking the interface argument.
        if ("ValidacionCertificados".equals(inputPortName)) {
            return getValidacionCertificados();
        }
        else  {
            // Any other port name still needs a compatible interface, and the resulting stub is
            // relabelled with the full requested QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("https://validacion.example/signatura/services/ValidacionCertificados", "ValidacionService");
    }

    private java.util.HashSet ports = null;

    /**
     * The set is created on the first call and reused afterwards, so it always holds just the one
     * ValidacionCertificados QName.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("https://validacion.example/signatura/services/ValidacionCertificados", "ValidacionCertificados"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Only the exact local name ValidacionCertificados is accepted. Any other name, including null,
// raises ServiceException with that name appended to the message.
if ("ValidacionCertificados".equals(portName)) {
            setValidacionCertificadosEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part is used, so QNames that differ solely by namespace set the same
        // address.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
