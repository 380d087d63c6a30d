package es.bralera.signatura.api;

/**
 * Datos del titular de un certificado de empleado público.
 */
public interface FuncionariParsedCertificate extends ParsedCertificate
{
    /**
     * Employee fields added to the holder data that every certificate has.
     */
    public String getApellidos();

    public String getCargo();

    public String getCentroDirectivo();

    public String getConsejeria();

    public String getLocalidad();

    public String getSubjectName();
}
