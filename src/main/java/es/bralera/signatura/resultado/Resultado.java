package es.bralera.signatura.resultado;

import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.utils.BitCadena;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * Resultado de una operaci&oacute;n de custodia. Viaja en las llamadas remotas a los EJB.
 * <p>
 * La operaci&oacute;n es correcta mientras no tenga tipo de error. El error se fija con la
 * excepci&oacute;n que lo produjo o, al reconstruir un resultado desde el log, con el tipo,
 * el texto y si es un error de la petici&oacute;n.
 */
@SuppressWarnings("serial")
public abstract class Resultado implements Serializable
{
    /**
     * A result rebuilt from the log gets the type, flag and trace through the setters but no
     * exception, so getCustodiaException can be null while there is an error.
     */
    private CustodiaException custodiaException;
    private String tipoError;
    private String stackTrace;
    private boolean requestError;

    /**
     * Fija la excepci&oacute;n que hizo fallar la operaci&oacute;n, y con ella el tipo de error,
     * si es un error de la petici&oacute;n y la traza del error.
     *
     * @param custodiaException excepci&oacute;n de la operaci&oacute;n.
     */
    public void setCustodiaException(CustodiaException custodiaException)
    {
        // The argument must not be null, since its type, request flag and trace are read at once;
        // any values set earlier are overwritten.
        this.custodiaException = custodiaException;
        this.tipoError = custodiaException.getTipoError();
        this.requestError = custodiaException.isRequestError();
        StringWriter traza = new StringWriter();
        custodiaException.printStackTrace(new PrintWriter(traza));
        this.stackTrace = traza.toString();
    }

    public CustodiaException getCustodiaException()
    {
        return custodiaException;
    }

    /**
     * Indica si la operaci&oacute;n ha sido correcta: no tiene tipo de error.
     *
     * @return <code>true</code> si no hay error.
     */
    public boolean isSucces()
    {
        // Success depends only on tipoError, not on whether an exception is set.
        return BitCadena.esCadenaVacia(tipoError);
    }

    public void setTipoError(String tipoError)
    {
        this.tipoError = tipoError;
    }

    public String getTipoError()
    {
        return tipoError;
    }

    public void setStackTrace(String stackTrace)
    {
        this.stackTrace = stackTrace;
    }

    public String getStackTrace()
    {
        return stackTrace;
    }

    public void setRequestError(boolean requestError)
    {
        this.requestError = requestError;
    }

    public boolean isRequestError()
    {
        return requestError;
    }
}
