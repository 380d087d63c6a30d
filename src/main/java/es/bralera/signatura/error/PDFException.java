/*
 * PDF error with code ERROR_PDF. Every constructor sets requestError to false.
 */
package es.bralera.signatura.error;

public class PDFException extends CustodiaException
{
    private static String ERROR_PDF = "ERROR_PDF";

    public PDFException()
    {
        super(ERROR_PDF, false);
    }
    
    public PDFException (Exception e)
    {
        super(ERROR_PDF, e, false);
    }
    
    public PDFException (String msg)
    {
        super(ERROR_PDF, msg, false);
    }
}
