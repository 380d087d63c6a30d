package es.bralera.signatura.afirma.rfc3161;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import org.bouncycastle.asn1.ASN1InputStream;

/**
 * Conexion con un servidor de sellado por el transporte sobre socket de la RFC 3161 (apartado 3.3).
 * Cada mensaje va como: longitud (4 octetos, big-endian, que cuenta el flag y el valor), flag (1
 * octeto) y valor DER. La peticion se escribe por {@link #getTsaOutputStream()} (flag tsaMsg) y
 * la respuesta final (flag finalMsgRep) se lee como objeto ASN.1 de {@link #getTsaInputStream()}.
 */
public class RFC3161Connection extends URLConnection
{
    /** Puerto TCP de la RFC 3161 cuando la URL no indica otro. */
    public static final int PUERTO_TSA = 318;

    /** Flag del mensaje de respuesta final (TimeStampResp). */
    static final int FINAL_MSG_REP = 0x05;

    private Socket socket = null;
    private TsaOutputStream tsaOutputStream = null;
    private ASN1InputStream tsaInputStream = null;

    public RFC3161Connection(URL url)
    {
        super(url);
    }

    public void connect() throws IOException
    {
        // Connecting happens once; both stream getters call connect(), so either may be used
        // first.
        if (connected) return;
        int puerto = url.getPort() != -1 ? url.getPort() : PUERTO_TSA;
        socket = new Socket();
        // With the URLConnection default timeouts of 0, the connect and the reads wait without
        // limit.
        socket.connect(new InetSocketAddress(url.getHost(), puerto), getConnectTimeout());
        socket.setSoTimeout(getReadTimeout());
        connected = true;
    }

    /**
     * Canal de la peticion: lo escrito se envia como un mensaje tsaMsg al hacer flush.
     */
    public TsaOutputStream getTsaOutputStream() throws IOException
    {
        connect();
        // Created once per connection, so every write goes into the same buffered message.
        if (tsaOutputStream == null)
            tsaOutputStream = new TsaOutputStream(socket.getOutputStream());
        return tsaOutputStream;
    }

    /**
     * Canal de la respuesta: lee la cabecera del mensaje del servidor y devuelve su valor DER como
     * ASN1InputStream. Un mensaje que no es la respuesta final es un error.
     */
    public ASN1InputStream getTsaInputStream() throws IOException
    {
        connect();
        // The header is read only on the first call; later calls return the same stream.
        if (tsaInputStream == null)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The length counts the flag plus the value. For example, 101 means 1 flag byte and
            // 100 bytes of DER.
            int longitud = in.readInt();
            int flag = in.readUnsignedByte();
            if (flag != FINAL_MSG_REP)
                throw new IOException("Respuesta RFC 3161 no esperada del servidor de sellado " + url
                        + " (flag " + flag + ")");
            // The limit of longitud - 1 keeps the ASN.1 object within this message's value.
            tsaInputStream = new ASN1InputStream(in, longitud - 1);
        }
        return tsaInputStream;
    }
}
