package es.bralera.signatura.cliente.services.validacion;

/**
 * Gives the Validacion port of the ValidacionCertificados service.
 */
public interface ValidacionService extends javax.xml.rpc.Service {
    public java.lang.String getValidacionCertificadosAddress();

    public es.bralera.signatura.cliente.services.validacion.Validacion getValidacionCertificados() throws javax.xml.rpc.ServiceException;

    /**
     * Same port, bound to the given endpoint address.
     */
    public es.bralera.signatura.cliente.services.validacion.Validacion getValidacionCertificados(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
