package es.bralera.signatura.resultado;

/**
 * Resultado de la verificaci&oacute;n de un documento custodiado.
 */
@SuppressWarnings("serial")
public class ResultadoVerificacion extends Resultado
{
    private boolean valido;
    private ResultadoVerificacionJerarquiaFirmas resultadoVerificacionJerarquiaFirmas;

    /**
     * Independent of the hierarchy result: setting that result does not change valido.
     */
    public void setValido(boolean valido)
    {
        this.valido = valido;
    }

    /**
     * Fija el resultado de la verificaci&oacute;n de la jerarqu&iacute;a de firmas. Si la
     * verificaci&oacute;n fall&oacute; y este resultado no tiene error propio, su error pasa a ser
     * el de este resultado.
     *
     * @param resultadoVerificacionJerarquiaFirmas resultado de la verificaci&oacute;n.
     */
    public void setResultadoVerificacionJerarquiaFirmas(ResultadoVerificacionJerarquiaFirmas resultadoVerificacionJerarquiaFirmas)
    {
        // Same rule as in ResultadoCustodia: the parameter must not be null, and an error already
        // set here is kept instead of the hierarchy's.
        this.resultadoVerificacionJerarquiaFirmas = resultadoVerificacionJerarquiaFirmas;
        if ((getCustodiaException() == null) && (resultadoVerificacionJerarquiaFirmas.getCustodiaException() != null))
        {
            setCustodiaException(resultadoVerificacionJerarquiaFirmas.getCustodiaException());
        }
    }

    public ResultadoVerificacionJerarquiaFirmas getResultadoVerificacionJerarquiaFirmas()
    {
        return resultadoVerificacionJerarquiaFirmas;
    }
}
