package es.bralera.signatura.resultado;

import es.bralera.signatura.dominio.Accion;

/**
 * Resultado de una operaci&oacute;n sobre un documento custodiado: purgado, recuperaci&oacute;n,
 * eliminaci&oacute;n o sellado.
 */
@SuppressWarnings("serial")
public class ResultadoOperacion extends Resultado
{
    private Accion accion;
    private boolean operacionCorrecta;

    public ResultadoOperacion(Accion accion)
    {
        this.accion = accion;
    }

    public Accion getAccion()
    {
        return accion;
    }

    /**
     * isSucces comes from the error type, not from this flag.
     */
    public void setOperacionCorrecta(boolean operacionCorrecta)
    {
        this.operacionCorrecta = operacionCorrecta;
    }
}
