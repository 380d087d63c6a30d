package es.bralera.signatura.resultado;

/**
 * Resultado de la custodia de un documento.
 * <p>
 * Un documento sin jerarqu&iacute;a de firmas queda custodiado si as&iacute; se indica. Uno firmado
 * queda custodiado si su jerarqu&iacute;a de firmas es v&aacute;lida, y archivado si adem&aacute;s
 * est&aacute; completa; si no lo est&aacute;, queda en custodia a la espera de m&aacute;s firmas.
 */
@SuppressWarnings("serial")
public class ResultadoCustodia extends Resultado
{
    private boolean custodiado;
    private ResultadoVerificacionJerarquiaFirmas resultadoVerificacionJerarquiaFirmas;

    public void setCustodiado(boolean custodiado)
    {
        this.custodiado = custodiado;
    }

    /**
     * Indica si el documento queda custodiado: sin error, y con la jerarqu&iacute;a de firmas
     * v&aacute;lida si la hay.
     *
     * @return <code>true</code> si queda custodiado.
     */
    public boolean isCustodiado()
    {
        if ((getCustodiaException() != null) || !isSucces())
        {
            return false;
        }
        if (resultadoVerificacionJerarquiaFirmas != null)
        {
            return resultadoVerificacionJerarquiaFirmas.isValida();
        }
        return custodiado;
    }

    /**
     * Indica si el documento queda archivado: custodiado con la jerarqu&iacute;a de firmas completa.
     *
     * @return <code>true</code> si queda archivado.
     */
    public boolean isArchivado()
    {
        return isCustodiado() && (resultadoVerificacionJerarquiaFirmas != null)
            && resultadoVerificacionJerarquiaFirmas.isCompleta();
    }

    /**
     * Fija el resultado de la verificaci&oacute;n de la jerarqu&iacute;a de firmas. Si la
     * verificaci&oacute;n fall&oacute; y la custodia no tiene error propio, su error pasa a ser el
     * de la custodia.
     *
     * @param resultadoVerificacionJerarquiaFirmas resultado de la verificaci&oacute;n.
     */
    public void setResultadoVerificacionJerarquiaFirmas(ResultadoVerificacionJerarquiaFirmas resultadoVerificacionJerarquiaFirmas)
    {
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
