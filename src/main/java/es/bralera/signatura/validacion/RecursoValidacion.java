/*
 * Serializable holder for a validation resource, either a CRL or an OCSP response, with its
 * encoded bytes, source URL, type, validation time and related certificate data. Setting nombre
 * parses it as an X.500 name and indexes its attribute values by dotted OID, so getDN can return a
 * single attribute.
 */
package es.bralera.signatura.validacion;

import es.bralera.signatura.utils.BitCadena;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

public class RecursoValidacion implements Serializable {

    private byte[]encoded;
    private String url;
    private String tipo;
    private Timestamp fechaValidacion;
    private String nombre;
    /**
     * Maps dotted OID strings to lists of attribute values taken from nombre; it is never cleared,
     * so each setNombre call adds to the earlier entries.
     */
    private HashMap mapa = new HashMap();
    private String subjectNameCertificado;
    private String serialNumber;
    
    /**
     * Values intended for tipo.
     */
    public static String CRL="CRL";
    public static String RESPUESTA_OCSP="RESPUESTA_OCSP";
    
    public RecursoValidacion() {
    }

    public void setEncoded(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return tipo;
    }

    public void setFechaValidacion(Timestamp fechaValidacion) {
        this.fechaValidacion = fechaValidacion;
    }

    public Timestamp getFechaValidacion() {
        return fechaValidacion;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
        // Parsed by X509Name, so nombre must be a DN string that it accepts.
        X509Name name = new X509Name(nombre);
        buildMapaOIDValores(name.getOIDs(), name.getValues());
    }

    public String getNombre() {
        return nombre;
    }

    public String getDN(String oid){
        java.util.ArrayList listCn = (java.util.ArrayList)mapa.get(oid);
        if (listCn != null){
            return (String)listCn.get(0);
        }
        return BitCadena.CADENA_VACIA;
    }

    public void setSubjectNameCertificado(String subjectNameCeritficado) {
        this.subjectNameCertificado = subjectNameCeritficado;
    }

    public String getSubjectNameCertificado() {
        return subjectNameCertificado;
    }
    /**
     * Keys use oid.toString() so lookups work with plain dotted strings; a repeated OID collects
     * its values in name order.
     */
    private void buildMapaOIDValores(Vector vOid,Vector vValues){
        ArrayList valuesOID = null;
        //Iramos recogiendo los oids y los valores. Un mismo oid puede tener mas de un valor.
        // guardado asi valorOID -> ArrayList [valor]
        for (int i=0;i<vOid.size();i++){
            DERObjectIdentifier oid = (DERObjectIdentifier)vOid.get(i);
            if (! mapa.containsKey(oid.toString())){
                valuesOID = new ArrayList();
                mapa.put(oid.toString(),valuesOID);
                valuesOID.add(vValues.get(i));
            }else{
                valuesOID = (ArrayList)mapa.get(oid.toString());
                valuesOID.add(vValues.get(i));
            }
        }
    } 

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
