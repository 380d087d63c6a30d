/*
 * Sends one time stamp request through the connection that the URL handler factory gives for a tcp
 * URL, with a one-shot socket peer on a loopback port. The client writes the DER request through
 * the TSA output stream and reads one ASN.1 object back. The peer thread parses the framing by
 * hand and answers a rejection whose free text is the request's nonce. Seeing that nonce again on
 * the client shows the request bytes arrived whole and the reply was unframed correctly.
 */
package es.bralera.signatura.afirma.rfc3161;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.Test;

/**
 * A time stamp request over a TCP socket (RFC 3161 section 3.3), the way UnidadSellado sends it to
 * a sealing URL that is not http: the server reads a tsaMsg (length, flag 0, DER request) and
 * answers a finalMsgRep (flag 5) whose status text carries the nonce it read.
 */
public class RFC3161ConnectionTest {

    @Test
    public void requestAndResponseCrossTheSocketFramed() throws Exception {
        // Port 0 picks any free port, and a backlog of 1 is enough for the single connection. The
        // socket is bound here, before the peer thread calls accept, so the client's connect can
        // queue even if it comes first.
        try (ServerSocket tsa = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The peer runs on the common pool while this thread acts as client. The future yields
            // the flag byte the peer read, or completes with the wrapped error from answer.
            CompletableFuture<Integer> flagPeticion = CompletableFuture.supplyAsync(() -> answer(tsa));

            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            // The imprint length must match the digest algorithm, which is 20 bytes for SHA-1; its
            // content plays no part here. The nonce 1234567 is the value the peer echoes back and
            // the last assertion compares.
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA1, new byte[20], BigInteger.valueOf(1234567));
            String urlSellado = "tcp://localhost:" + tsa.getLocalPort();
            // The handler comes from the factory and is passed in directly, because new URL with
            // no handler rejects a protocol the JVM does not know.
            URL url = new URL(null, urlSellado, new AFirmaURLStreamHandlerFactoryImpl().createURLStreamHandler("tcp"));
            URLConnection conn = url.openConnection();
            assertTrue(conn instanceof RFC3161Connection);

            RFC3161Connection connection = (RFC3161Connection) conn;
            // The peer expects the framed form, so the plain DER bytes go through the TSA output
            // stream, and flush sends them; the peer's reads show they gain a length and a flag on
            // the way.
            TsaOutputStream out = connection.getTsaOutputStream();
            out.write(request.getEncoded());
            out.flush();
            // readObject returns one ASN.1 object taken from the framed reply, and
            // TimeStampResp.getInstance turns it into the structure the response wrapper parses.
            TimeStampResponse response = new TimeStampResponse(TimeStampResp.getInstance(connection.getTsaInputStream().readObject()));
            out.close();
            connection.getTsaInputStream().close();

            // Flag 0 is the tsaMsg type the client must send. The rejection status and the status
            // text "1234567" show that the peer parsed this exact request and that the client
            // decoded its finalMsgRep.
            assertEquals(Integer.valueOf(0), flagPeticion.get());
            assertEquals(PKIStatus.REJECTION, response.getStatus());
            assertEquals("1234567", response.getStatusString());
        }
    }

    /** The TSA side: reads one framed request and answers a framed rejection naming its nonce. */
    private static Integer answer(ServerSocket tsa) {
        try (Socket socket = tsa.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The length word counts the flag byte plus the DER body, so the body is one byte
            // shorter. For a 60-byte body the peer reads 61, then the flag, then 60 bytes with
            // readFully.
            byte[] request = new byte[in.readInt() - 1];
            int flag = in.readUnsignedByte();
            in.readFully(request);
            BigInteger nonce = new TimeStampRequest(request).getNonce();
            // A rejection carries no token, so the second argument is null. The nonce goes into
            // the free text as its decimal string, which is what getStatusString returns on the
            // client.
            byte[] response = new TimeStampResp(new PKIStatusInfo(PKIStatus.REJECTION,
                    new PKIFreeText(new DERUTF8String(nonce.toString()))), null).getEncoded();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The reply uses the same framing as the request: a length of body + 1, then the flag
            // byte 5, then the body. The flush must come before try-with-resources closes the
            // socket.
            out.writeInt(response.length + 1);
            out.writeByte(5);
            out.write(response);
            out.flush();
            return flag;
        } catch (Exception e) {
            // Checked I/O or parse errors become unchecked so they can leave the supplier lambda;
            // they reach the test through flagPeticion.get().
            throw new IllegalStateException(e);
        }
    }
}
