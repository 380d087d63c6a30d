/*
 * Holds one entry of a document's report. The action and its outcome are fixed by the constructor
 * and have no setters. When, who, and the document's name and external code are set afterwards,
 * and stay null until then. ResultadoInforme collects these entries in the order they are added.
 */
package es.bralera.signatura.resultado;

import es.bralera.signatura.dominio.Accion;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Una acci&oacute;n del informe de un documento: la acci&oacute;n, su resultado, cu&aacute;ndo y
 * qui&eacute;n la hizo, y el nombre y c&oacute;digo externo del documento en ese momento.
 */
@SuppressWarnings("serial")
public class ResultadoInformeAccion implements Serializable
{
    private Accion accion;
    private Resultado resultado;
    private Timestamp fecha;
    private String usuario;
    private String nombreDocumento;
    private String codigoExterno;

    /**
     * Either argument may be null, since neither is checked here.
     */
    public ResultadoInformeAccion(Accion accion, Resultado resultado)
    {
        this.accion = accion;
        this.resultado = resultado;
    }

    public Accion getAccion()
    {
        return accion;
    }

    public Resultado getResultado()
    {
        return resultado;
    }

    /**
     * The timestamp is stored as given. Null means no date was set.
     */
    public void setFecha(Timestamp fecha)
    {
        this.fecha = fecha;
    }

    public Timestamp getFecha()
    {
        return fecha;
    }

    public void setUsuario(String usuario)
    {
        this.usuario = usuario;
    }

    public String getUsuario()
    {
        return usuario;
    }

    public void setNombreDocumento(String nombreDocumento)
    {
        this.nombreDocumento = nombreDocumento;
    }

    public String getNombreDocumento()
    {
        return nombreDocumento;
    }

    public void setCodigoExterno(String codigoExterno)
    {
        this.codigoExterno = codigoExterno;
    }

    public String getCodigoExterno()
    {
        return codigoExterno;
    }
}
