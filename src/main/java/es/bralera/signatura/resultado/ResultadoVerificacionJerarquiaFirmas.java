package es.bralera.signatura.resultado;

import es.bralera.signatura.data.ResultadoFirmaListadoData;

/**
 * Resultado de la verificaci&oacute;n de la jerarqu&iacute;a de firmas de un documento: los
 * resultados de las firmas de cada nivel y si la jerarqu&iacute;a es v&aacute;lida y completa.
 */
@SuppressWarnings("serial")
public class ResultadoVerificacionJerarquiaFirmas extends Resultado
{
    /**
     * Stored as given; no rule on its range is enforced here.
     */
    private int versionJerarquiaFirmas;
    /**
     * Un listado de resultados de firma por nivel de firma.
     */
    private ResultadoFirmaListadoData[] resultadoFirmas;
    private boolean valida;
    private boolean verificada;
    private boolean completa;

    public void setVersionJerarquiaFirmas(int versionJerarquiaFirmas)
    {
        this.versionJerarquiaFirmas = versionJerarquiaFirmas;
    }

    public int getVersionJerarquiaFirmas()
    {
        return versionJerarquiaFirmas;
    }

    public void setResultadoFirmas(ResultadoFirmaListadoData[] resultadoFirmas)
    {
        this.resultadoFirmas = resultadoFirmas;
    }

    public ResultadoFirmaListadoData[] getResultadoFirmas()
    {
        return resultadoFirmas;
    }

    /**
     * Devuelve en un solo listado los resultados de firma de todos los niveles, por orden de
     * nivel.
     *
     * @return listado de resultados de firma, o <code>null</code> si no hay resultados.
     */
    public ResultadoFirmaListadoData getResultadoFirmasEnListado()
    {
        if (resultadoFirmas == null)
        {
            return null;
        }
        // A null array gives null, but an array whose levels are all null or empty gives an empty
        // listado, not null.
        ResultadoFirmaListadoData listado = new ResultadoFirmaListadoData();
        for (int i = 0; i < resultadoFirmas.length; i++)
        {
            if (resultadoFirmas[i] != null)
            {
                // Rows are added level by level, and within a level in row order. Null levels are
                // skipped without leaving a gap.
                for (int j = 0; j < resultadoFirmas[i].getNumeroFilas(); j++)
                {
                    listado.pushData(resultadoFirmas[i].getData(j));
                }
            }
        }
        return listado;
    }

    public void setValida(boolean valida)
    {
        this.valida = valida;
    }

    public boolean isValida()
    {
        return valida;
    }

    public void setVerificada(boolean verificada)
    {
        this.verificada = verificada;
    }

    public void setCompleta(boolean completa)
    {
        this.completa = completa;
    }

    public boolean isCompleta()
    {
        return completa;
    }
}
