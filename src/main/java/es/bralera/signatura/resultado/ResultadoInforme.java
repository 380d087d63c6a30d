package es.bralera.signatura.resultado;

import es.bralera.signatura.data.DocumentoData;

import java.util.ArrayList;

/**
 * Resultado del informe de un documento custodiado: el documento y las acciones realizadas
 * sobre &eacute;l, en el orden en que se a&ntilde;aden.
 */
@SuppressWarnings("serial")
public class ResultadoInforme extends Resultado
{
    private boolean obtenido;
    private DocumentoData documento;
    /**
     * Holds ResultadoInformeAccion objects in the order they are added; it starts empty, never
     * null.
     */
    private ArrayList resultadosInformeAccion = new ArrayList();

    public void setObtenido(boolean obtenido)
    {
        this.obtenido = obtenido;
    }

    public void setDocumento(DocumentoData documento)
    {
        this.documento = documento;
    }

    public DocumentoData getDocumento()
    {
        return documento;
    }

    public void addResultadoInformeAccion(ResultadoInformeAccion resultadoInformeAccion)
    {
        resultadosInformeAccion.add(resultadoInformeAccion);
    }

    /**
     * @return lista de ResultadoInformeAccion.
     */
    public ArrayList getResultadosInformeAccion()
    {
        // Returns the live list, so changes made by the caller alter this result.
        return resultadosInformeAccion;
    }
}
