package es.bralera.signatura.afirma.rfc3161;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Salida de la peticion de sellado por socket (RFC 3161, apartado 3.3): acumula lo escrito y, al
 * hacer flush, lo envia como un mensaje tsaMsg: longitud (4 octetos, flag incluido), flag 0x00 y la
 * peticion DER.
 */
public class TsaOutputStream extends OutputStream
{
    /** Flag del mensaje de peticion de sellado. */
    static final int TSA_MSG = 0x00;

    private final DataOutputStream salida;
    private final ByteArrayOutputStream mensaje = new ByteArrayOutputStream();

    public TsaOutputStream(OutputStream salida)
    {
        this.salida = new DataOutputStream(salida);
    }

    /**
     * Writes only buffer; nothing reaches the socket until flush().
     */
    public void write(int b)
    {
        mensaje.write(b);
    }

    public void write(byte[] b, int off, int len)
    {
        mensaje.write(b, off, len);
    }

    public void flush() throws IOException
    {
        // An empty buffer sends no message, so repeated flushes never send an empty tsaMsg.
        if (mensaje.size() > 0)
        {
            // The length includes the flag byte. For example, a 200-byte request is sent with
            // length 201.
            salida.writeInt(mensaje.size() + 1);
            salida.writeByte(TSA_MSG);
            mensaje.writeTo(salida);
            // The buffer is reset so that the next flush does not resend this request.
            mensaje.reset();
        }
        salida.flush();
    }

    public void close() throws IOException
    {
        // A pending request is sent before the underlying stream is closed.
        flush();
        salida.close();
    }
}
