package es.bralera.signatura.client.swing;

import javax.swing.JFrame;

/**
 * Abre la ventana que nombra el primer argumento: sign [tipo de documento], verify [fichero de
 * firma] o smime.
 */
public class SignaturaClient
{
    public static void main(String[] args)
    {
        JFrame frame;
        // args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException.
        if ("sign".equals(args[0]))
        {
            // Without a second argument the content type is application/octet-stream.
            frame = new SignaturaFrameSign(args.length > 1 ? args[1] : "application/octet-stream");
        }
        else if ("verify".equals(args[0]))
        {
            frame = args.length > 1 ? new SignaturaFrameVerify(args[1]) : new SignaturaFrameVerify();
        }
        else
        {
            // Any first argument other than sign or verify opens the S/MIME window.
            frame = new SignaturaFrameSMIME();
        }
        // Closing the window ends the process.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
