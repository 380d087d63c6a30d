package es.bralera.signatura.data;

import java.util.ArrayList;

/**
 * Place of a field inside a certificate, optionally nested under a parent place, for example an
 * alternative name inside the extensions. Identity is the OID: equals compares nothing else.
 */
public class UbicacionData extends DataAdapter {

    /**
     * Nombre de la propiedad.
     */
    private String nombre = null;

    /**
     * OID de la propiedad.
     */
    private String oid = null;

    /**
     * Ubicación padre en una jerarquía de ubicaciones.
     */
    private UbicacionData ubicacion = null;

    /**
     * Identificador de la ubicación del certificado como un todo.
     * Coincide con su representación en base de datos.
     */
    private static String CERTIFICATE = "CERTIFICATE";

    /**
     * Identificador de la ubicación del subject del certificado como un todo.
     * Coincide con su representación en base de datos.
     */
    private static String SUBJECT = "SUBJECT";

    /**
     * Identificador de la ubicación del issuer del certificado como un todo.
     * Coincide con su representación en base de datos.
     */
    private static String ISSUER = "ISSUER";

    /**
     * Identificador de la ubicación de las extensiones del certificado como un todo.
     * Coincide con su representación en base de datos.
     */
    private static String EXTENSIONS = "EXTENSIONS";

    /**
     * Lista de UbicacionData con los valores predefinido.
     */
    private static ArrayList listaUbicacionesPredefinidas = null;

    /**
     * Ubicación predefinida.
     */
    public static UbicacionData subject = new UbicacionData(
            "Subject",
            SUBJECT);

    /**
     * Ubicación predefinida.
     */
    public static UbicacionData issuer = new UbicacionData(
            "Issuer",
            ISSUER);

    /**
     * Ubicación predefinida.
     */
    public static UbicacionData certificate = new UbicacionData(
            "Certificado",
            CERTIFICATE);

    /**
     * Ubicación predefinida.
     */
    public static UbicacionData certificateExtensions = new UbicacionData(
            "Extensiones",
            EXTENSIONS);

    /**
     * Ubicación predefinida.
     */
    public static UbicacionData subjectAlternativeName = new UbicacionData(
            "Subject Alternative Name",
            "2.5.29.17",
            certificateExtensions);

    /**
     * Ubicación predefinida.
     */
    public static UbicacionData issuerAlternativeName = new UbicacionData(
            "Issuer Alternative Name",
            "2.5.29.18",
            certificateExtensions);

    /**
     * Listado de ubicaciones predefinidas más habituales de un certificado.
     * Se precarga al iniciar la clase, con lo cual se dispone una sola instancia de UbicacionData para cada OID.
     */
    static {
        // Runs after the static fields above it have been initialised in textual order. The
        // predefined instances, and the constant strings they use, therefore already exist, and
        // the list holds them rather than nulls. Moving this block above those fields would break
        // that.
        listaUbicacionesPredefinidas = new ArrayList();
        listaUbicacionesPredefinidas.add(subject);
        listaUbicacionesPredefinidas.add(issuer);
        listaUbicacionesPredefinidas.add(certificate);
        listaUbicacionesPredefinidas.add(certificateExtensions);
        listaUbicacionesPredefinidas.add(subjectAlternativeName);
        listaUbicacionesPredefinidas.add(issuerAlternativeName);
    }

    /**
     * Constructor Java Bean requerido.
     */
    public UbicacionData() {
    }

    /**
     * Devuelve el un object UbicacionData correspondiente al OID.
     * @param oid OID de la Ubicacion Data.
     * @return UbicacionData o null si no encuentra nada.
     */
    public static UbicacionData getUbicacion(String oid) {

        // Linear scan over the predefined list. oid must not be null, because equals is called on
        // it. A match returns the shared instance, so each predefined OID maps to one object.
        for (int i = 0; i < listaUbicacionesPredefinidas.size(); i++) {
            UbicacionData ubicacion = (UbicacionData) listaUbicacionesPredefinidas.get(i);
            if (oid.equals(ubicacion.getOid()))
                return ubicacion;
        }

        // An OID that is not predefined yields null; no new instance is created.
        return null;
    }

    /**
     * Crea una nueva ubicación para un atributo incluido en un extensión
     * del certificado.
     *
     * @param nombre         nombre del atributo.
     * @param oid            OID del atributo.
     * @param ubicacion      Ubicación del atributo.
     */
    public UbicacionData(String nombre, String oid, UbicacionData ubicacion) {
        // The parent is kept by reference and is typically one of the shared predefined instances.
        super();
        this.nombre = nombre;
        this.oid = oid;
        this.ubicacion = ubicacion;
    }

    /**
     * Crea una nueva ubicación para un atributo incluido en el subject o en el issuer.
     *
     * @param nombre         nombre del atributo.
     * @param oid            OID del atributo.
     */
    public UbicacionData(String nombre, String oid) {
        super();
        this.nombre = nombre;
        this.oid = oid;
        // Top-level place, with no parent.
        this.ubicacion = null;
    }

    /**
     * Crea una nueva ubicación.
     *
     * @param nombre         nombre del campo.
     */
    public UbicacionData(String nombre) {
        super();
        this.nombre = nombre;
        // Without an OID, isCertificate, isSubject, isIssuer and isExtensions all return false for
        // this instance.
        this.oid = null;
        this.ubicacion = null;
    }

    /**
     * Indica si el campo es el propio certificado
     * @return <code>true</code> si el campo es el propio certificado.
     */
    public boolean isCertificate() {
        // The constant is the receiver of equals, so a null oid gives false instead of throwing.
        return CERTIFICATE.equals(oid);
    }

    /**
     * Indica si el campo es el subject.
     * @return <code>true</code> si es el subject.
     */
    public boolean isSubject() {
        return SUBJECT.equals(oid);
    }

    /**
     * Indica si el campo es el issuer.
     * @return <code>true</code> si es el issuer.
     */
    public boolean isIssuer() {
        return ISSUER.equals(oid);
    }

    /**
     * Indica si el campo es la extensión del certificado
     * @return <code>true</code> si es la extensión del certificado.
     */
    public boolean isExtensions() {
        return EXTENSIONS.equals(oid);
    }

    /**
     * Hace accesible el nombre del campo.
     *
     * @param nombre el valor deseado para nombre.
     */
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    /**
     * Devuelve el nombre del campo.
     * @return nombre del campo.
     */
    public String getNombre() {
        return nombre;
    }

    /**
     * Hace accesible el OID del campo.
     *
     * @param oid OID del campo.
     */
    public void setOid(String oid) {
        this.oid = oid;
    }

    /**
     * Devuelve el oid del campo.
     * @return OID del campo.
     */
    public String getOid() {
        return oid;
    }

    /**
     * Hace accesible el objeto ubicacion asociado a este campo.
     * @param ubicacion el valor deseado para ubicación.
     */
    public void setUbicacion(UbicacionData ubicacion) {
        this.ubicacion = ubicacion;
    }

    /**
     * Devuelve el objeto ubicacion asociado a este campo.
     * @return objeto ubicacion asociado a este campo.
     */
    public UbicacionData getUbicacion()
    {
      return ubicacion;
    }

    /**
     * Equality is by OID alone; the name and parent are ignored.
     */
    public boolean equals(Object o) {
       if (o instanceof UbicacionData) {
           UbicacionData ubicacion = (UbicacionData) o;
           // Two null OIDs are equal; a null against a set OID gives false.
           return (oid == null) ? (ubicacion.oid == null) : oid.equals(ubicacion.oid);
       }
       else
           return false;
    }
}
