package es.bralera.signatura.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Firma y verificación de documentos con los certificados de los proveedores instalados.
 */
public interface Signer
{
    /**
     * Nombres de los certificados con clave privada que ofrecen los proveedores.
     * @param contentType tipo de documento (URI)
     */
    public String[] getCertList(String contentType)
        throws SignatureCertNotFoundException, SignaturePrivKeyException;

    /**
     * Firma un fichero (firma CMS separada) con el certificado de ese nombre.
     * @param file ruta del documento
     * @param certName nombre del certificado, uno de los de getCertList
     * @param password contraseña de la clave
     * @param contentType tipo de documento (URI)
     */
    public Signature sign(String file, String certName, String password, String contentType)
        throws IOException, SignatureException;

    /**
     * Escribe el documento y su firma como S/MIME (multipart/signed).
     */
    public void generateSMIME(InputStream contentStream, Signature signatureData, OutputStream smime)
        throws IOException;

    /**
     * Escribe el documento y varias firmas paralelas (del mismo documento) como un S/MIME
     * con una sola firma CMS que las reúne.
     */
    public void generateSMIMEParalell(InputStream contentStream, Signature[] signatures, OutputStream smime)
        throws IOException, SignatureException;

    /**
     * Verifica un fichero con su firma.
     * @return true si la firma corresponde al fichero
     */
    public boolean verify(String file, Signature signatureData)
        throws IOException, SignatureProviderException, SignatureVerifyException;
}
