package es.bralera.signatura.resultado;

/**
 * Resultado de la consulta de un documento custodiado: su contenido.
 */
@SuppressWarnings("serial")
public class ResultadoConsulta extends Resultado
{
    private boolean obtenidoDocumento;
    private byte[] datos;

    public void setObtenidoDocumento(boolean obtenidoDocumento)
    {
        this.obtenidoDocumento = obtenidoDocumento;
    }

    public void setDatos(byte[] datos)
    {
        this.datos = datos;
    }

    /**
     * Returns the array that was set, not a copy; it is null until setDatos is called.
     */
    public byte[] getDatos()
    {
        return datos;
    }
}
