/*
 * Builds the extended CAdES forms (T, C, X-Long Type 1 and A) of the CMS signature held in an
 * S/MIME message or a signed PDF, and creates and records the time-stamp tokens these forms need.
 * The constructor loads the document bytes and, by document class, extracts the CMSSignedData, an
 * eContentInfo and a signature count; every later method works from these fields. Each public
 * build or stamp method runs the same chain of steps. Time stamps per signer give T. Certificate
 * and revocation references give C. Certificate and revocation values plus the custody stamp give
 * X-Long Type 1. Archive stamps give A. Each step returns a new CMSSignedData with replaced
 * signers. Signers are matched to database rows by the digest of their signature, and stamps come
 * from the DAOs and the disk repository, with new ones obtained from UnidadSellado only where the
 * code asks for them.
 */
package es.bralera.signatura.custodia;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import es.bralera.signatura.dao.CertificadoRaizDAO;
import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.dao.FirmanteDAO;
import es.bralera.signatura.dao.PeticionDAO;
import es.bralera.signatura.dao.SelloDAO;
import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.dominio.TipoSello;
import es.bralera.signatura.error.AccesoDatosException;
import es.bralera.signatura.error.CadESException;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DocumentoPDFFirmadoException;
import es.bralera.signatura.error.DocumentoSMIMEException;
import es.bralera.signatura.error.GeneracionSelloException;
import es.bralera.signatura.error.PDFException;
import es.bralera.signatura.error.SignedDataVerifyException;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.BuilderInterface;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.util.CRLFOutputStream;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;


/**
 * Builder bound to one document. Construct it, then call any build or stamp method.
 * generarSelloCustodia must have stored a custody stamp for each signer before any X-Long Type 1
 * or A step runs, or that step throws a CadESException.
 */
public class CadESBuilder implements BuilderInterface
{
    /**
     * MIME types used by obtenerNivelFirmaSMIME. While a message has the first type, it counts as
     * one more signature layer. A part of the second type, like the three other listed types, is
     * skipped when looking for the signed content.
     */
    private static String MULTIPART_SIGNED = "multipart/signed";
    private static String PKCS_SIGNATURE = "application/pkcs7-signature";

    /**
     * Document being processed. Its id and signature hierarchy version key every firmante,
     * petición and sello lookup below, and the constructor fills in its bytes when they are
     * absent.
     */
    protected DocumentoData documento=null;
    /**
     * Signature structure read from the document. Only procesarSMIME and procesarPDF assign it,
     * and every build method starts again from it, so it always holds the signature as first read,
     * never an extended form.
     */
    protected CMSSignedData cmsSignedData;
    
    /**
     * Disk store for stamp tokens. almacenarSello writes new ones, leerDatosFichero reads stored
     * ones back by path and version, and eliminarSello removes a token that addTimestampsToSigner
     * stored before failing.
     */
    protected UnidadDisco custodiaRepository;

    /**
     * Data access objects taken from their static getDAO factories in the constructor and shared
     * by all methods for signer, stamp, root certificate and validation request lookups.
     */
    protected SelloDAO selloDAO=null;
    protected FirmanteDAO firmanteDAO=null;
    protected CertificadoRaizDAO certificadoRaizDAO=null;
    protected PeticionDAO peticionDAO=null;

    /**
     * Content info passed to UnidadSellado when an archive stamp is requested. For S/MIME it wraps
     * the CRLF-normalised first body part with its headers. For a PDF it wraps the digest of the
     * signed byte range, not the bytes themselves.
     */
    protected ContentInfo eContentInfo;

    /**
     * Digest algorithm read from configuration. The same string goes to MessageDigest.getInstance
     * with the BC provider and to AlgorithmIdentifier, which parses it as an object identifier, so
     * the configured value must be accepted in both places.
     */
    protected String algoritmoHash=null;

    /**
     * Signature count found by the constructor: the number of nested multipart/signed layers for
     * S/MIME, the number of signature fields for a PDF, and 0 for any other document class.
     */
    protected int nivelesFirma;
    
    public static String CadES_T="CadES-T";
    public static String CadES_C="CadES-C";
    public static String CadES_X_Long_Type_1="CadES-X-Long-Type-1";
    public static String CadES_A="CadES-A";
            
    /**
     * Attribute types for the unsigned attributes this class adds, filters and replaces. The
     * signer stamp is added at T. References are added at C. Values and the custody stamp are
     * added at X-Long Type 1. The archive stamp is added at A.
     */
    public static DERObjectIdentifier OID_TIMESTAMP_SIGNER = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14");
    public static DERObjectIdentifier OID_CERTIFICATE_REFERENCES = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.21");
    public static DERObjectIdentifier OID_REVOCATION_REFERENCES = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.22");
    public static DERObjectIdentifier OID_CERTIFICATE_VALUES = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.23");
    public static DERObjectIdentifier OID_REVOCATION_VALUES = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.24");
    public static DERObjectIdentifier OID_TIMESTAMP_CADES_C = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.25");
    public static DERObjectIdentifier OID_ARCHIVE_TIMESTAMP = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.48");    

    /**
     * Reads the configured hash, loads the bytes if needed and parses the document. Any failure
     * inside procesarSMIME or procesarPDF propagates as their own exceptions, so an object that is
     * returned has usable fields for those two classes.
     */
    public CadESBuilder(UnidadDisco custodiaRepository, DocumentoData doc) throws AccesoDatosException 
    {  
        this.documento = doc;
        this.custodiaRepository = custodiaRepository;
        
        this.selloDAO=SelloDAO.getDAO();
        this.firmanteDAO=FirmanteDAO.getDAO();
        this.certificadoRaizDAO=CertificadoRaizDAO.getDAO();
        this.peticionDAO=PeticionDAO.getDAO();
        
        try
        {
            BitLog.debug("CAdESBuilder: Creado un CAdESBuilder para el documento "+doc.getId()+ " con ruta "+doc.getRutaFichero());
            // A RemoteException from this configuration read, or from the DAOs, ends construction
            // with an AccesoDatosException.
            this.algoritmoHash=ConfigDAO.getValue(ConfigDAO.ALGORITMO_HASH);     
            
            // Bytes are fetched from the repository only when the caller did not supply them,
            // using the file path and the signature hierarchy version.
            if (doc.getBytes()==null)
            {
                doc.setBytes(UnidadDisco.leerDatosFichero(doc.getRutaFichero(), doc.getVersionJerarquiaFirmas()));
            }
            
            // Documents of any other class are not parsed, so cmsSignedData stays null and later
            // build calls end in a CadESException from the null pointer handling.
            if (doc.getClase().equals(DocumentoData.SMIME))
            {
                procesarSMIME();
            }
            else if (doc.getClase().equals(DocumentoData.PDF_FIRMADO))
            {
                procesarPDF();
            }
        }
        catch (RemoteException rex)
        {
            throw new AccesoDatosException("Error construyendo objto CAdESBuilder "+rex.getMessage(), false);
        }
        catch (IOException iox)
        {
            // An IOException while reading the file is only printed, not rethrown. The builder is
            // still returned, with cmsSignedData unset.
            iox.printStackTrace();
        }
    }
    
    /**
     * Splits the S/MIME message into its signed content and its detached signature, rebuilds the
     * exact bytes that were signed into eContentInfo, and counts the signature layers.
     */
    private void procesarSMIME() throws DocumentoSMIMEException, SignedDataVerifyException
    {
        try
        {
            Session session = Session.getDefaultInstance(System.getProperties(), null);
            MimeMessage mimeMessage = new MimeMessage(session, new ByteArrayInputStream(documento.getBytes()));
            
            // A message whose top-level content is not multipart is rejected here. That exception
            // is caught by the final handler below and wrapped again in a new
            // DocumentoSMIMEException.
            if (!(mimeMessage.getContent() instanceof Multipart))
            {
              throw new DocumentoSMIMEException("L'arxiu no sembla un document SMIME.");
            }
            
            
            Multipart multipart = (Multipart)mimeMessage.getContent();
            // Part 1 is taken as the signature and part 0 as the signed content, following the
            // multipart/signed layout. A message with fewer parts fails with a MessagingException.
            Part partSignedData = multipart.getBodyPart(1);
        
            MimeBodyPart partContent = (MimeBodyPart)multipart.getBodyPart(0);
            
            // The signed bytes include the MIME headers of the content part, so they are rebuilt
            // as "Name: value" lines joined by CRLF and followed by one blank line before the
            // body.
            Enumeration headers = partContent.getAllHeaders();
            String allHeader="";
            while (headers.hasMoreElements())
            {
                Header header = (Header)headers.nextElement();
                allHeader+=header.getName() + ": " + header.getValue() + "\r\n";
            }
            allHeader += "\r\n";
            
            // The raw, still-encoded body is read, not the decoded content, because the signature
            // covers the transfer-encoded form.
            byte[] content = new byte[partContent.getSize()];
            partContent.getRawInputStream().read(content);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream(allHeader.length()+content.length);
            // CRLFOutputStream rewrites every line ending as CRLF, which gives the canonical form
            // the signature was computed over, whatever line endings the stored file uses.
            CRLFOutputStream crlos = new CRLFOutputStream(bos);
            crlos.write(allHeader.getBytes());
            crlos.write(content);
            crlos.close();
            
            // The CMS structure comes from the decoded signature part. It carries no content of
            // its own, which is why eContentInfo is built separately from the rebuilt bytes.
            cmsSignedData = new CMSSignedData(partSignedData.getInputStream());
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento SIMME");
            BERConstructedOctetString string = new BERConstructedOctetString(bos.toByteArray());
            // The content type OID is taken from the signature itself, so the rebuilt content is
            // labelled the same way the signer labelled it.
            eContentInfo = new ContentInfo(new DERObjectIdentifier(cmsSignedData.getSignedContentTypeOID()), string);
            BitLog.debug("CAdESBuilder: Obtenido el eContentInfo del documento SMIME");
            // Counts the layers on the original message. A zero count throws, and that exception
            // is again wrapped by the generic handler below.
            nivelesFirma=obtenerNivelFirmaSMIME(session, mimeMessage);
             BitLog.debug("CAdESBuilder: Obtenidos niveles de firma del documento SMIME");
        }
        catch (MessagingException mex)
        {
            throw new DocumentoSMIMEException(mex);
        }
        catch (IOException ioex)
        {
            throw new DocumentoSMIMEException(ioex);
        }
        catch (CMSException cmx)
        {
            throw new SignedDataVerifyException(cmx, true);
        }
        catch (Exception e)
        {
            throw new DocumentoSMIMEException(e);
        }
    }
    
    
    /**
     * Takes the CMS signature of the PDF signature with the highest revision, digests the byte
     * range it covers into eContentInfo, and counts the signature fields.
     */
    private void procesarPDF() throws PDFException 
    {
        PdfReader pdfReader=null;
        AcroFields acroFields=null;

        try
        {
            pdfReader = new PdfReader(new ByteArrayInputStream(documento.getBytes()));
            acroFields = pdfReader.getAcroFields();
            ArrayList<String> signatureNames = acroFields.getSignatureNames();            

            
            // Starts at 0 with an empty name. The comparison below uses >=, so on equal revisions
            // the later name in the list wins. For example, revisions 1, 2, 2 for fields A, B, C
            // select C.
            int maxRevision=0;
            String lastSigName="";
            BitLog.debug("CadesBuilder. Buscando la firma con revision mas alta...la ultima");
            for (int i=0; i< signatureNames.size(); i++)
            {
                String sigName=signatureNames.get(i);
                BitLog.debug("CadesBuilder. Signature name: "+sigName);
                BitLog.debug("CadesBuilder. Signature cubre todo el documento: " + acroFields.signatureCoversWholeDocument(sigName));
                int revision=acroFields.getRevision(sigName);
                BitLog.debug("CadesBuilder. Document revision: " + revision + " of " + acroFields.getTotalRevisions());
                if (revision>=maxRevision)
                {
                    maxRevision=revision;
                    lastSigName=sigName;
                    BitLog.debug("CadesBuilder. De momento "+ sigName + " candidato a ultima firma");
                }

            }
            BitLog.debug("Sacamos el pdfDictionary de:"+ lastSigName);

            // The /Contents entry of the signature dictionary holds the encoded CMS signature,
            // which is parsed directly.
            PdfDictionary pdfDictionary =  acroFields.getSignatureDictionary(lastSigName);
            PdfObject ob = pdfDictionary.get(PdfName.CONTENTS);
            cmsSignedData = new CMSSignedData(ob.getBytes());
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento PDF");


            // AnalizadorJerarquiaFirmasPDF returns the bytes that the selected signature covers. A
            // null result is turned into a PDFException wrapping an IOException.
            byte[] br= AnalizadorJerarquiaFirmasPDF.getByteRange(pdfReader, pdfDictionary);
            if (br==null)
            { 
                BitLog.debug("CAdESBuilder: No es posible obtener el byterange del documento");
                throw new PDFException(new IOException("No es posible obtener el byterange del documento"));
            }
        
            BitLog.debug("CAdESBuilder. Vamos a generar el hash del byterange que cubre la firma y construir el ContentInfo");

            // Only the digest of the covered bytes, made with the configured algorithm, goes into
            // the content info, so archive stamps over a PDF see a hash rather than the document.
            BERConstructedOctetString string = new BERConstructedOctetString(UtilCustodia.getDigest(br, algoritmoHash));
            eContentInfo = new ContentInfo(new DERObjectIdentifier(cmsSignedData.getSignedContentTypeOID()), string);
            BitLog.debug("CAdESBuilder: Obtenido el eContentInfo del documento PDF");
            
            // The count is the number of signature fields, whatever their revisions. A PDF with no
            // signatures throws DocumentoPDFFirmadoException, which the handlers below wrap into a
            // PDFException.
            nivelesFirma=obtenerNivelFirmaPDF(acroFields);
             BitLog.debug("CAdESBuilder: Obtenidos niveles de firma del documento PDF");
        }
        catch (IOException iox)
        {
            throw new PDFException(iox);
        }
        catch (CMSException cmx)
        {
            throw new PDFException(cmx);
        }
        catch (Exception e)
        {
            throw new PDFException(e);
        }
    }

    /**
     * Produces the C form in memory and, for each of its signers, stores a custody stamp when the
     * database has none of that type. The extended signature itself is not returned or saved.
     * Later X-Long Type 1 and A steps read the stored custody stamp back.
     */
    public void generarSelloCustodia() throws AccesoDatosException, GeneracionSelloException, CustodiaException
    {
        BitLog.debug("CAdESBuilder: Procedimiento para generar el sello de custodia para todos los signers del documento");
        BitLog.debug("CAdESBuilder: Inicio de procedimiento para generar el CAdES_T");
        // T and C are built first because the custody stamp is taken over the signer as it looks
        // after references are attached.
        CMSSignedData CadES_T = this.addTimeStampsToSigners(cmsSignedData);
        BitLog.debug("CAdESBuilder: Hemos generado el CAdES_T");
        BitLog.debug("CAdESBuilder: Inicio de procedimiento para generar el CAdES_C");
        CMSSignedData CadES_C = this.addCertificateAndRevoctaionReferencesToSigners(CadES_T);
        BitLog.debug("CAdESBuilder: Hemos generamos el CAdES_C. Procedemos a generar el sello de custodia");
        try
        {
            FirmanteData fim=null;
            SelloListadoData sellos=null;
            SelloData sello=null;
            
            // The signers come from the C form, so each SignerInformation passed to UnidadSellado
            // carries the time-stamp and reference attributes.
            SignerInformationStore signerInformationStore = CadES_C.getSignerInfos();
            ArrayList listSigners = new ArrayList(signerInformationStore.getSigners());
            BitLog.debug("CAdESBuilder: Lista de signers obtenida");
            for (int i=0; i<listSigners.size(); i++)
            {
                SignerInformation signer = (SignerInformation)listSigners.get(i);
                BitLog.debug("CAdESBuilder: Signer:"+signer.getSID().getSubjectAsString());
                BitLog.debug("CAdESBuilder: Buscamos el firmante:"+i+" en la tabla SIG_FIRMAN con el digestSignatura del documento:"+documento.getId());
                // The signature digest identifies the signer row for this document and version. A
                // signer with no row aborts the whole loop with a CadESException, and stamps
                // stored for earlier signers in this call stay stored.
                byte[] digestSignature =  UtilCustodia.getDigestSignature(signer, algoritmoHash);
                fim=firmanteDAO.getFirmanteDigestDocumento(digestSignature, documento.getId(), documento.getVersionJerarquiaFirmas());
                if (fim==null)
                {
                    throw new CadESException(CadESException.CADES_C, "No se encuentra el firmante con con digeast de signatura "+es.bralera.signatura.utils.Base64.encodeBytes(digestSignature));
                }
                else
                {
                    BitLog.debug("CAdESBuilder: Firmante encontrado. Id:"+fim.getId());
                    BitLog.debug("CAdESBuilder: Buscamos los sellos almacenados en base de datos de tipo custodia por si ya existen");
                    sellos=selloDAO.getSellosFirmanteTipo(fim.getId(), TipoSello.CUSTODIA.getCodigoLOV());
                    // Any existing custody stamp, even one, means nothing is created, so repeated
                    // calls add no new custody stamps.
                    if (sellos.getNumeroFilas()==0)
                    {
                        BitLog.debug("CAdESBuilder: No existe sello de custodia por lo que procedemos a generarlo");
                        sello= UnidadSellado.obtenerSelloCustodiaSigner(signer, algoritmoHash);
                        BitLog.debug("CAdESBuilder: Sello de custodia generado");
                        // The new stamp is checked against the signer's subject before anything is
                        // written.
                        UnidadSellado.verificarSello(sello, signer.getSID().getSubjectAsString());
                        BitLog.debug("CAdESBuilder: Al sello generado de custodia le asociamos el firmante de base de datos con codigo:"+fim.getId());
                        sello.setIdFirmante(fim.getId());
                        // The token is written to the repository before the database row is
                        // inserted. insSello returns the new id, which is set on the stamp before
                        // the validation results reference it.
                        custodiaRepository.almacenarSello(documento, sello);
                        BitLog.debug("CAdESBuilder: Sello almacenado en el repositorio");
                        sello.setId(selloDAO.insSello(sello));
                        BitLog.debug("CAdESBuilder: Sello almacenado en base de datos");
                        BitLog.debug("CAdESBuilder: Proceso de almacenamiento en base de datos de los resultado de valicaci\u00ef\u00bf\u0153n del sello");
                        // Each certificate validation result gathered while creating the stamp is
                        // stored as a request linked to the stamp.
                        ArrayList resultadosValidacion=sello.getResultadosValidacion();
                        for (int ir=0; ir<resultadosValidacion.size(); ir++)
                        {
                            ResultadoValidacionCertificado rse = (ResultadoValidacionCertificado)resultadosValidacion.get(ir);
                            selloDAO.insPeticionSello(rse, sello);
                            BitLog.debug("CAdESBuilder: Resultado almacenado en base de datos en la tabla SIG_PETSEL. Peticion:"+rse.getIdPeticion()+" Numero serie:"+rse.getNumeroSerie());
                        }                       
                    }
                    BitLog.debug("CAdESBuilder: El sello de custodia ya existe");
                }
            }
        }
        catch (RemoteException rex)
        {
            throw new AccesoDatosException (rex, false);
        }
        catch (IOException iox)
        {
            throw new GeneracionSelloException (iox, false);
        }
    }

    /**
     * Produces the X-Long Type 1 form in memory and requests a new archive stamp for every signer,
     * with no check for existing ones. Each call therefore adds one more archive stamp per signer,
     * and addArchiveTimeStampsToSigner later embeds all of them.
     */
    public void generarSellosArchivado() throws AccesoDatosException, GeneracionSelloException, CustodiaException
    {
        BitLog.debug("CAdESBuilder: Procedimiento para generar el sello de archivado para todos los signers del documento");
        BitLog.debug("CAdESBuilder: Inicio de procedimiento para generar el CAdES_T");
        CMSSignedData CadES_T = this.addTimeStampsToSigners(cmsSignedData);
        BitLog.debug("CAdESBuilder: Hemos generamos el CAdES_T");
        BitLog.debug("CAdESBuilder: Inicio de procedimiento para generar el CAdES_C");
        CMSSignedData CadES_C = this.addCertificateAndRevoctaionReferencesToSigners(CadES_T);
        BitLog.debug("CAdESBuilder: Hemos generamos el CAdES_C");
        BitLog.debug("CAdESBuilder: Inicio de procedimiento para generar el CAdES_X_Long_Type_1");
        // This step reads the custody stamp of each signer found in the database, so
        // generarSelloCustodia must have run for this document first.
        CMSSignedData CadES_X_Long_Type_1 = this.addCertificateAndRevocationValuesAndTimeStampCadES_CToSigners(CadES_C);
        BitLog.debug("CAdESBuilder: Hemos generamos el CAdES_X_Long_Type_1. Procedemos a generar el sello de archivado");
        try
        {
            FirmanteData fim=null;
            
            SignerInformationStore signerInformationStore = CadES_X_Long_Type_1.getSignerInfos();
            ArrayList listSigners = new ArrayList(signerInformationStore.getSigners());
            // The certificates and CRLs of the X-Long Type 1 form are handed to UnidadSellado with
            // each signer.
            CertStore certStore = CadES_X_Long_Type_1.getCertificatesAndCRLs("Collection", "BC");
            BitLog.debug("CAdESBuilder: Lista de signers obtenida");
            for (int i=0; i<listSigners.size(); i++)
            {
                SignerInformation signer = (SignerInformation)listSigners.get(i);
                BitLog.debug("CAdESBuilder: Signer:"+signer.getSID().getSubjectAsString());
                BitLog.debug("CAdESBuilder: Buscamos el firmante:"+i+" en la tabla SIG_FIRMAN con el digestSignatura del documento:"+documento.getId());
                byte[] digestSignature=UtilCustodia.getDigestSignature(signer, algoritmoHash);
                // Unlike the custody method, a missing signer row is not checked here, so the next
                // line fails with a NullPointerException.
                fim=firmanteDAO.getFirmanteDigestDocumento(digestSignature, documento.getId(), documento.getVersionJerarquiaFirmas());
                BitLog.debug("CAdESBuilder: Firmante encontrado. Id:"+fim.getId());
                
                // The whole X-Long Type 1 form is encoded and parsed again for each signer to get
                // the low-level SignerInfo matching the signer's id, since
                // obtenerSelloArchivadoSigner takes that structure rather than the
                // SignerInformation wrapper.
                ASN1InputStream asn1inputstream = new ASN1InputStream (CadES_X_Long_Type_1.getEncoded());
                ContentInfo cif = ContentInfo.getInstance(asn1inputstream.readObject());
                SignedData signedData = SignedData.getInstance(cif.getContent());
                ASN1Set signerInfos = signedData.getSignerInfos();
                SignerInfo signerInfo = UtilCustodia.getSignerInfo(signerInfos, signer.getSID());
                BitLog.debug("CAdESBuilder: SignerInfo reconstruido para generar el sello de archivado");                
                // The archive stamp is requested over the content info, the signer's full
                // SignerInfo and the certificate store. It is then verified, written to the
                // repository and inserted in the same order as custody stamps.
                SelloData sello= UnidadSellado.obtenerSelloArchivadoSigner(certStore, eContentInfo, signerInfo, algoritmoHash);
                BitLog.debug("CAdESBuilder: Procedemos a verificar el sello generado");
                UnidadSellado.verificarSello(sello, signer.getSID().getSubjectAsString());
                BitLog.debug("CAdESBuilder: Al sello generado le asociamos el firmante de base de datos con codigo:"+fim.getId());
                sello.setIdFirmante(fim.getId());
                custodiaRepository.almacenarSello(documento, sello);
                BitLog.debug("CAdESBuilder: Sello almacenado en el repositorio");
                sello.setId(selloDAO.insSello(sello));
                BitLog.debug("CAdESBuilder: Sello almacenado en base de datos");
                ArrayList resultadosValidacion=sello.getResultadosValidacion();
                BitLog.debug("CAdESBuilder: Proceso de almacenamiento en base de datos de los resultado de valicaci\u00ef\u00bf\u0153n del sello");
                for (int ir=0; ir<resultadosValidacion.size(); ir++)
                {
                    ResultadoValidacionCertificado rse = (ResultadoValidacionCertificado)resultadosValidacion.get(ir);
                    selloDAO.insPeticionSello(rse, sello);
                    BitLog.debug("CAdESBuilder: Resultado almacenado en base de datos en la tabla SIG_PETSEL. Peticion:"+rse.getIdPeticion()+" Numero serie:"+rse.getNumeroSerie());
                }
            }
        }
        catch (RemoteException rex)
        {
            throw new AccesoDatosException (rex, false);
        }
        catch (IOException iox)
        {
            throw new GeneracionSelloException (iox, false);
        }
        catch (CMSException cmx)
        {
            throw new GeneracionSelloException (cmx, false);
        } 
        catch (NoSuchProviderException nspx) 
        {
            throw new GeneracionSelloException (nspx, false);
        } 
        catch (NoSuchAlgorithmException nsax) 
        {
            throw new GeneracionSelloException(nsax, false);
        } 
    }
    
    /**
     * Returns the DER encoding of the T form. Each call starts again from cmsSignedData, and
     * signer stamps already in the database are reused, so no new stamp is obtained when every
     * signer has one stored.
     */
    public byte [] buildCadES_T() throws CustodiaException
    {
        try
        {
            BitLog.debug("CAdESBuilder: Procedimiento para crear el CAdES_T");
            CMSSignedData CadES_T = this.addTimeStampsToSigners(cmsSignedData);
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_T");
            return CadES_T.getEncoded();
        }
        catch (IOException iox)
        {
            throw new CadESException(CadESException.CADES_T, iox);
        }
        catch (NullPointerException nex)
        {
            throw new CadESException(CadESException.CADES_T, nex);
        }
        catch (CustodiaException ce)
        {
            throw ce;
        }
    }
    
    /**
     * Returns the DER encoding of the C form by running the T step and then the reference step on
     * its result.
     */
    public byte [] buildCadES_C() throws CustodiaException
    {
        try
        {
            BitLog.debug("CAdESBuilder: Procedimiento para crear el CAdES_C");
            CMSSignedData CadES_T = this.addTimeStampsToSigners(cmsSignedData);
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_T");
            CMSSignedData CadES_C = this.addCertificateAndRevoctaionReferencesToSigners(CadES_T);
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_C");
            return CadES_C.getEncoded();
        }
        catch (IOException iox)
        {
            throw new CadESException(CadESException.CADES_C, iox);
        }
        catch (NullPointerException nex)
        {
            throw new CadESException(CadESException.CADES_C, nex);
        }
        catch (CustodiaException ce)
        {
            throw ce;
        }        
    }
    
    /**
     * Returns the DER encoding of the X-Long Type 1 form. It needs the custody stamp that
     * generarSelloCustodia stores for each signer in the database, and it needs the database to
     * hold the validation request for every non-root certificate of each chain.
     */
    public byte [] buildCadES_X_Long_Type_1() throws CustodiaException
    {
        try
        {
            BitLog.debug("CAdESBuilder: Procedimiento para crear el CAdES_X_Long_Type_1");
            CMSSignedData CadES_T = this.addTimeStampsToSigners(cmsSignedData);
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_T");
            CMSSignedData CadES_C = this.addCertificateAndRevoctaionReferencesToSigners(CadES_T);
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_C");
            CMSSignedData CadES_X_Long_Type_1 = this.addCertificateAndRevocationValuesAndTimeStampCadES_CToSigners(CadES_C);
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_X_Long_Type_1");
            return CadES_X_Long_Type_1.getEncoded();
        }
        catch (IOException iox)
        {
            throw new CadESException(CadESException.CADES_X_LONG_TYPE_1, iox);
        }
        catch (NullPointerException nex)
        {
            throw new CadESException(CadESException.CADES_X_LONG_TYPE_1, nex);
        }
        catch (CustodiaException ce)
        {
            throw ce;
        }        
    }
    
    /**
     * Returns the DER encoding of the A form. It embeds the archive stamps already stored for each
     * signer and requests no new ones, so generarSellosArchivado decides what appears here.
     */
    public byte [] buildCadES_A() throws CustodiaException
    {
        try
        {
            BitLog.debug("CAdESBuilder: Procedimiento para crear el CAdES_A");
            CMSSignedData CadES_T = this.addTimeStampsToSigners(cmsSignedData);
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_T");
            CMSSignedData CadES_C = this.addCertificateAndRevoctaionReferencesToSigners(CadES_T);
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_C");
            CMSSignedData CadES_X_Long_Type_1 = this.addCertificateAndRevocationValuesAndTimeStampCadES_CToSigners(CadES_C);
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_X_Long_Type_1");
            // The archive step runs last, over a structure that already carries stamps, references
            // and values.
            CMSSignedData CadES_A = this.addArchiveTimeStampsToSigners(CadES_X_Long_Type_1) ;
            BitLog.debug("CAdESBuilder: Obtenido el cmsSignedData del documento CAdES_A");
            return CadES_A.getEncoded();
        }
        catch (IOException iox)
        {
            throw new CadESException(CadESException.CADES_A, iox);
        }
        catch (NullPointerException nex)
        {
            throw new CadESException(CadESException.CADES_A, nex);
        }
        catch (CustodiaException ce)
        {
            throw ce;
        }        
    }
    
    /**
     * Returns a copy of the signature in which every signer carries the signer time-stamp
     * attribute. Signers that already have one are kept unchanged and the rest go through
     * addTimestampsToSigner. Signer order is kept.
     */
    private CMSSignedData addTimeStampsToSigners(CMSSignedData cmsSignedData) throws CustodiaException
    {
        SignerInformationStore signerInformationStore=null;
        SignerInformationStore newSignerInformationStore=null;
        SignerInformation signer=null;
        AttributeTable unsignedAttributes=null;
        ArrayList listSigners=null;
        ArrayList listNewSigners=new ArrayList();
        CMSSignedData newCmsSignedData=null;
        try
        {
            BitLog.debug("CAdESBuilder: Procedimiento para a\u00ef\u00bf\u0153adir el sello de tiempo a cada firmante");
            signerInformationStore = cmsSignedData.getSignerInfos();
            // The store's signers are copied into a list so they can be walked by index and
            // replaced one by one.
            listSigners = new ArrayList(signerInformationStore.getSigners());
            BitLog.debug("CAdESBuilder: Obtenemos la lista de signers:"+listSigners.size()+" signers");
            for (int is=0; is<listSigners.size(); is++)
            {
                SignerInformation newSigner=null;
                signer=(SignerInformation)listSigners.get(is);
                BitLog.debug("CAdESBuilder: Obtenemos el signer:"+is);
                unsignedAttributes = signer.getUnsignedAttributes();
                BitLog.debug("CAdESBuilder: Obtenemos la lista de atributos no firmados");
                // A signer with no unsigned attributes, or with attributes but no signer time
                // stamp, gets one. This check is what keeps addTimestampsToSigner from appending a
                // second attribute of the same type.
                if (unsignedAttributes==null)
                {
                    BitLog.debug("CAdESBuilder: La lista de atributos es nula. Procedemos a anyadir el sello de tiempo");
                    newSigner=addTimestampsToSigner(signer);
                }
                else
                {
                    BitLog.debug("CAdESBuilder: La lista de atributos no es nula");
                    if (unsignedAttributes.get(OID_TIMESTAMP_SIGNER)==null)
                    {
                        BitLog.debug("CAdESBuilder: Pero el firmante no tiene un atributo no firmado que corresponda con el sello de tiempo del firmante");
                        newSigner=addTimestampsToSigner(signer);
                    }
                    else
                    {
                        BitLog.debug("CAdESBuilder: El signer ya tiene un atributo no firmado que corresponde al sello de tiempo del firmante");
                    }
                }
                // The untouched signer is added when no new one was built, so the signer count of
                // the result always equals that of the input.
                if (newSigner!=null)
                {
                    BitLog.debug("CAdESBuilder: Reemplazamos el nuevo signer creado porque tiene el atributo nuevo no firmado con el sello");
                    listNewSigners.add(newSigner);                    
                }
                else
                {
                    BitLog.debug("CAdESBuilder: No reemplazamos el nuevo signer porque ya tenia un atributo no firmado con el sello");
                    listNewSigners.add(signer);
                }
            }
            BitLog.debug("CAdESBuilder: Construimnos una nueva SignerInformationStore con los signers y un nuevo cmsSignedData");
            newSignerInformationStore = new SignerInformationStore(listNewSigners);
            // replaceSigners is static, so the instance it is called on plays no part. It keeps
            // the certificates and content of the given structure and swaps in the new signers.
            newCmsSignedData=cmsSignedData.replaceSigners(cmsSignedData, newSignerInformationStore);
            BitLog.debug("CAdESBuilder: Retornamos el nuevo cmsSignedData");
            return newCmsSignedData;
        }
        catch (NullPointerException npx)
        {
            throw new CadESException(CadESException.CADES_T, npx);
        }
        catch (CustodiaException ce)
        {
            throw ce;
        }
        catch (Exception e)
        {
            throw new CadESException(CadESException.CADES_T, e);
        }
    }
    
    /**
     * Adds a signer time-stamp attribute to one signer. It reuses every stored stamp of that type
     * when at least one exists, otherwise it creates, verifies and records exactly one. The
     * attribute's value set holds all these tokens and is appended to the signer's existing
     * unsigned attributes.
     */
    private SignerInformation addTimestampsToSigner(SignerInformation signer) throws CustodiaException
    {
        AttributeTable unsignedAttributes=null;
        Attribute timestampAttribute=null;
        AttributeTable newUnsignedAttributes=null;
        ASN1EncodableVector vectorAttributes=null;
        SignerInformation newSigner=null;
        SelloData sello=null;
        // Starts as an empty list so that a newly created stamp can be pushed into it. When stored
        // stamps exist, the DAO result replaces it.
        SelloListadoData sellos=new SelloListadoData();
        FirmanteData fim=null;
        boolean nuevoSello=false;
                
        try
        {
            BitLog.debug("CAdESBuilder: Procedimiento para anyadir el sello de tiempo como atributo no firmado al firmante");

            unsignedAttributes = signer.getUnsignedAttributes();
            BitLog.debug("CAdESBuilder: Recuperamos los atributos no firmados");
            // The existing unsigned attributes are copied without filtering, which is safe only
            // because the caller skips signers that already carry this attribute type.
            if (unsignedAttributes==null)
            {
                BitLog.debug("CAdESBuilder: No hay atributos no firmados. Creamos una nueva estructura ASN1EncodableVector");
                vectorAttributes=new ASN1EncodableVector();
            }
            else
            {
                vectorAttributes=unsignedAttributes.toASN1EncodableVector();
            }
            
            BitLog.debug("CAdESBuilder: Buscamos el firmante en la tabla SIG_FIRMAN con el digestSignatura del documento:"+documento.getId());
            // The signer row is found by signature digest, document id and version. No row means a
            // CadESException, before any stamp is created.
            byte[] digestSignature = UtilCustodia.getDigestSignature(signer, algoritmoHash);
            fim=firmanteDAO.getFirmanteDigestDocumento(digestSignature, documento.getId(), documento.getVersionJerarquiaFirmas());
            if (fim==null)
            {
                throw new CadESException(CadESException.CADES_T, "No se encuentra al fimante con digest de la signatura en Base64 : "+es.bralera.signatura.utils.Base64.encodeBytes(digestSignature));
            }
            else
            {
                BitLog.debug("CAdESBuilder: Firmante encontrado con codigo:"+fim.getId());
                BitLog.debug("CAdESBuilder: Buscamos si existe el sello para el firmante en base de datos");
                // Looks only for stamps of the signer type. Custody and archive stamps of the same
                // signer do not count.
                sellos=selloDAO.getSellosFirmanteTipo(fim.getId(), TipoSello.FIRMANTE.getCodigoLOV());
                if (sellos.getNumeroFilas()==0)
                {
                    BitLog.debug("CAdESBuilder: No hay sellos de tipo firmante en la base de datos por lo que tenemos que crear uno nuevo");
                    // The token obtained here is verified against the signer's subject. If
                    // verification throws, nothing has been written, so the handlers below have
                    // nothing to undo.
                    sello=UnidadSellado.obtenerSelloFirmanteSigner(signer, algoritmoHash);
                    BitLog.debug("CAdESBuilder: Vamos a verificar el nuevo sello creado");
                    UnidadSellado.verificarSello(sello, signer.getSID().getSubjectAsString());
                    sello.setIdFirmante(fim.getId());
                    BitLog.debug("CAdESBuilder: Asociamos el nuevo sello creado al firmante:"+fim.getId());
                    // From this point the token exists on disk. The flag set just after makes
                    // every handler below call eliminarSello if a later step fails, including the
                    // database insert.
                    custodiaRepository.almacenarSello(documento, sello);
                    BitLog.debug("CAdESBuilder: sello almacenado en el respositorio");
                    nuevoSello=true;
                    sello.setId(selloDAO.insSello(sello));
                    BitLog.debug("CAdESBuilder: sello almacenado en la base de datos");
                    ArrayList resultadosValidacion=sello.getResultadosValidacion();
                    BitLog.debug("CAdESBuilder: Procedimiento para almacenar los resultados de validaci\u00ef\u00bf\u0153n del sello");
                    for (int ir=0; ir<resultadosValidacion.size(); ir++)
                    {
                        ResultadoValidacionCertificado rse = (ResultadoValidacionCertificado)resultadosValidacion.get(ir);
                        selloDAO.insPeticionSello(rse, sello);
                        BitLog.debug("CAdESBuilder: Resultado almacenado en base de datos en la tabla SIG_PETSEL. Peticion:"+rse.getIdPeticion()+" Numero serie:"+rse.getNumeroSerie());
                    }
                    // Only the new stamp is pushed, so the attribute built below holds exactly one
                    // token in this branch.
                    sellos.pushData(sello);
                }
                else
                {
                    // Stored stamps are read back from disk by their recorded path and the
                    // document version. Each read replaces the encoded bytes of that list entry.
                    BitLog.debug("CAdESBuilder: Hemos encontrado "+sellos.getNumeroFilas()+" sellos de tipo firmante en la base de datos por lo que vamos a recuperarlos de disco");
                    for (int is=0;is<sellos.getNumeroFilas(); is++)
                    {
                        sello=(SelloData)sellos.getData(is);
                        sello.setEncoded(custodiaRepository.leerDatosFichero(sello.getRutaFichero(), documento.getVersionJerarquiaFirmas()));
                        BitLog.debug("CAdESBuilder: Sello leido del repositorio");
                    }
                }
            }    

            BitLog.debug("CAdESBuilder: Vamos a crear una estructura ASN1EncodableVector para guardar los sellos");
            ASN1EncodableVector timeStampVector=new ASN1EncodableVector();
            // Each stamp's DER bytes are parsed back into an ASN.1 object so the token can sit
            // directly in the attribute value set.
            for (int is=0; is<sellos.getNumeroFilas(); is++)
            {
                sello=(SelloData)sellos.getData(is);
                ASN1InputStream asn1InputStream = new ASN1InputStream (sello.getEncoded());
                timeStampVector.add(asn1InputStream.readObject());
                BitLog.debug("CAdESBuilder: Guardamos el sello "+is+" codificado en una estructura ASN1InputStream");
            }
            DERSet derSet = new DERSet (timeStampVector);
            timestampAttribute = new Attribute(OID_TIMESTAMP_SIGNER, derSet);
            vectorAttributes.add(timestampAttribute);
            newUnsignedAttributes = new AttributeTable(vectorAttributes);
            BitLog.debug("CAdESBuilder: Creamos la lista de atributos no firmados");
            // SignerInformation.replaceUnsignedAttributes is static and returns a new signer. The
            // original signature value and signed attributes are kept.
            newSigner=SignerInformation.replaceUnsignedAttributes(signer, newUnsignedAttributes);
            BitLog.debug("CAdESBuilder: Creamos el nuevo signer con estos atributos no firmados");
            return newSigner;
        }
        catch (IOException iox)
        {
            BitLog.debug("CAdESBuilder: Se ha producido un error IOException al crear el atrbuto no firmado con el sello");
            if (nuevoSello==true)
            {
                BitLog.debug("CAdESBuilder: Eliminamos el nuevo sello creado");
                custodiaRepository.eliminarSello(sello, documento);
                BitLog.debug("CAdESBuilder: Sello eliminado");
            }
            throw new CadESException(CadESException.CADES_T, iox);
        }
        catch (CustodiaException ce)
        {
            BitLog.debug("CAdESBuilder: Se ha producido un error Exception al crear el atrbuto no firmado con el sello");
            if (nuevoSello==true)
            {
                BitLog.debug("CAdESBuilder: Eliminamos el nuevo sello creado");
                custodiaRepository.eliminarSello(sello, documento);
                BitLog.debug("CAdESBuilder: Sello eliminado");
            }
            throw new CadESException(CadESException.CADES_T, ce);
        }  
        catch (Exception e)
        {
            BitLog.debug("CAdESBuilder: Se ha producido un error Exception al crear el atrbuto no firmado con el sello");
            if (nuevoSello==true)
            {
                BitLog.debug("CAdESBuilder: Eliminamos el nuevo sello creado");
                custodiaRepository.eliminarSello(sello, documento);
                BitLog.debug("CAdESBuilder: Sello eliminado");
            }
            throw new CadESException(CadESException.CADES_T, e);
        }  
    }

    /**
     * Returns a copy where each signer carries certificate and revocation references. When a
     * signer holds signer time-stamp tokens, each token is treated as a signature in its own right
     * and processed recursively, so the time-stamp authority's chain gets references too.
     * Recursion stops at tokens whose signers hold no such attribute.
     */
    public CMSSignedData addCertificateAndRevoctaionReferencesToSigners(CMSSignedData cmsSignedData) throws CustodiaException
    {
        SignerInformationStore signerInformationStore=null;
        SignerInformationStore newSignerInformationStore=null;
        SignerInformation signer=null;
        AttributeTable unsignedAttributes=null;
        ArrayList listSigners=null;
        ArrayList listNewSigners=new ArrayList();
        CMSSignedData newCmsSignedData=null;
        BitLog.debug("CAdESBuilder: Procedimiento para anyadir las referencias de certificados y revocaci\u00ef\u00bf\u0153n a los signers");
        try
        {
            signerInformationStore = cmsSignedData.getSignerInfos();
            listSigners = new ArrayList(signerInformationStore.getSigners());
            
            BitLog.debug("CAdESBuilder: Obtenemos la lista de signers:"+listSigners.size()+" signers");
            
            for (int is=0; is<listSigners.size(); is++)
            {
                SignerInformation newSigner=null;
                signer=(SignerInformation)listSigners.get(is);
                BitLog.debug("CAdESBuilder: Obtenemos el signer:"+is);
                // The certificate store is taken from the structure being processed. During
                // recursion that means the token's own embedded certificates, not the outer
                // document's.
                newSigner=addCertificateAndRevocationReferencesToSigner(cmsSignedData.getCertificatesAndCRLs("Collection", "BC"), signer);
                BitLog.debug("CAdESBuilder: Hemos anyadido al signer las referencias a los certificados y revocaciones");
                // Never null here, since the signer just received the two reference attributes.
                unsignedAttributes = newSigner.getUnsignedAttributes();
                BitLog.debug("CAdESBuilder: Vamos a obtener el sello de tiempo, si es que tiene, para meterle tambien las referencias de certificados y revocacion");
                Attribute atTimeStamp=(Attribute) unsignedAttributes.get(OID_TIMESTAMP_SIGNER);
                if (atTimeStamp!=null)
                {
                    BitLog.debug("CAdESBuilder: Tiene sello de tiempo por lo que le vamos a meter tambien las referencias a los certificados y revocaciones");
                    ArrayList listTimeStampSignedDataCadES_C = new ArrayList();
                    ASN1Set timeStampsSet = atTimeStamp.getAttrValues();
                    BitLog.debug("CAdESBuilder: Tenemos "+timeStampsSet.size()+" sellos");
                    for (int it=0; it<timeStampsSet.size(); it++)
                    {
                        // Each token in the attribute's value set is re-encoded and parsed as CMS
                        // so this same method can add references to its signers.
                        CMSSignedData timeStampSignedData = new CMSSignedData(timeStampsSet.getObjectAt(it).getDERObject().getEncoded());
                        CMSSignedData timeStampSignedDataCadES_C=null;
                        BitLog.debug("CAdESBuilder: Construido CMSSignedData con el sello de tiempo. Vamos a anyadirle las referencias");
                        timeStampSignedDataCadES_C = this.addCertificateAndRevoctaionReferencesToSigners(timeStampSignedData);
                        BitLog.debug("CAdESBuilder: Referencias anyadidas");
                        listTimeStampSignedDataCadES_C.add(timeStampSignedDataCadES_C);
                    }
                    BitLog.debug("CAdESBuilder: Vamos a meter en memoria todos los atributos no firmados del signer menos el de los sellos de tiempo porque lo vamos a reemplazar");
                    // All unsigned attributes except the signer time stamp are carried over, and a
                    // single new time-stamp attribute with the updated tokens takes its place, so
                    // the count of such attributes stays at one.
                    ASN1EncodableVector vectorAttributes = (ASN1EncodableVector)unsignedAttributes.toASN1EncodableVector();
                    ASN1EncodableVector newVectorAttributes=new ASN1EncodableVector();
                    for (int iv=0; iv<vectorAttributes.size(); iv++)
                    {
                        Attribute at =(Attribute)vectorAttributes.get(iv);
                        if (!at.getAttrType().equals(OID_TIMESTAMP_SIGNER))
                        {
                            newVectorAttributes.add(at);
                        }
                    }
                    BitLog.debug("CAdESBuilder: Atributos no firmados almacenados en memoria");
                    BitLog.debug("CAdESBuilder: Vamos a crear un nuevo atributo no firmado para almacenar los sellos de tiempo que hemos modificado previamente");
                    ASN1EncodableVector timeStampAtrVector = new ASN1EncodableVector();
                    for (int j=0; j<listTimeStampSignedDataCadES_C.size(); j++)
                    {
                        CMSSignedData timeStampSignedDataCadES_C=(CMSSignedData)listTimeStampSignedDataCadES_C.get(j);
                        // Each updated token is encoded and parsed back to an ASN.1 object. The
                        // new attribute therefore holds the tokens with their added references in
                        // place of the originals.
                        ASN1InputStream asn1InputStream = new ASN1InputStream (timeStampSignedDataCadES_C.getEncoded());
                        timeStampAtrVector.add(asn1InputStream.readObject());
                    }
                    DERSet derSet = new DERSet (timeStampAtrVector);
                    Attribute timeStampTokenAttribute = new Attribute(OID_TIMESTAMP_SIGNER, derSet);

                    BitLog.debug("CAdESBuilder: Anaydimos en nuestra tabla en memoria de atributos no firmados el nuevo atributo con los sellos almacenados");
                    newVectorAttributes.add(timeStampTokenAttribute);
                    AttributeTable attributeTable=new AttributeTable(newVectorAttributes);
                    BitLog.debug("CAdESBuilder: Nueva tabla de atributos no firmados creada");
                    // replaceUnsignedAttributes is static. The call on newSigner only passes it as
                    // the source and returns another new signer.
                    newSigner=newSigner.replaceUnsignedAttributes(newSigner, attributeTable);
                    BitLog.debug("CAdESBuilder: Reemplazamos en el signer la tabla de atributos no firmados");
                }
                else
                {
                    BitLog.debug("CAdESBuilder: No tiene sello de tiempo");
                }
                // Signers without time-stamp tokens are added with just their new reference
                // attributes.
                listNewSigners.add(newSigner);
            }
            newSignerInformationStore = new SignerInformationStore(listNewSigners);
            BitLog.debug("CAdESBuilder: Construimos la nueva SignerInformationStore con signers modificados");
            newCmsSignedData=cmsSignedData.replaceSigners(cmsSignedData, newSignerInformationStore);
            BitLog.debug("CAdESBuilder: Retornamos el nuevo CMSSignedData");
            return newCmsSignedData;
        }
        catch (NoSuchAlgorithmException nsax) 
        {
            throw new CadESException (CadESException.CADES_C, nsax);
        } 
        catch (NoSuchProviderException nspex) 
        {
            throw new CadESException (CadESException.CADES_C, nspex);
        } 
        catch (CMSException cex) 
        {
            throw new CadESException (CadESException.CADES_C, cex);
        }  
        catch (IOException iox) 
        {
            throw new CadESException (CadESException.CADES_C, iox);
        }
    }
    
    /**
     * Rebuilds one signer's unsigned attributes with a certificate references attribute and a
     * revocation references attribute. Any earlier attributes of those two types are dropped, so a
     * repeated run replaces them instead of adding duplicates.
     */
    private SignerInformation addCertificateAndRevocationReferencesToSigner(CertStore certStore, SignerInformation signer) throws CustodiaException
    {
        AttributeTable unsignedAttributes=null;
        Attribute certificateReferencesAttribute=null;
        Attribute revocationReferencesAttribute=null;
        AttributeTable newUnsignedAttributes=null;
        ASN1EncodableVector vectorAttributes=null;
        SignerInformation newSigner=null;
        CertificadoRaizData cerRaiz=null;
        CertificadoX509 certSigner=null;
        ASN1EncodableVector otherCertsIdVector=new ASN1EncodableVector();
        ASN1EncodableVector crlOcspRefVector=new ASN1EncodableVector();
        
        try
        {
            BitLog.debug("CAdESBuilder: Procedimiento para anyadir al signer un atributo no firmado con las referencias a los certificados y revocaciones");
            unsignedAttributes = signer.getUnsignedAttributes();
            vectorAttributes=new ASN1EncodableVector();
            BitLog.debug("CAdESBuilder: Recuperamos los atributos no firmados del signer");

            // All other unsigned attributes, including time-stamp attributes, are kept in the
            // copy.
            if (unsignedAttributes!=null)
            {
                BitLog.debug("CAdESBuilder: Tiene atributos no firmados. Vamos a guardar en memoria la tabla de atributos no firmados menos los de referencias porque lo vamos a reemplazar");
                ASN1EncodableVector oldVectorAttributes=(ASN1EncodableVector) unsignedAttributes.toASN1EncodableVector();
                for (int iv=0; iv< oldVectorAttributes.size(); iv++)
                {
                    Attribute at =(Attribute)oldVectorAttributes.get(iv);
                    if (!at.getAttrType().equals(OID_CERTIFICATE_REFERENCES) && !at.getAttrType().equals(OID_REVOCATION_REFERENCES))
                    {
                        vectorAttributes.add(at);
                    }

                }
            }
            BitLog.debug("CAdESBuilder: Vamos a obtener la cadena de certificacion del signer");
            // Element 0 of the chain is the signer's certificate, and the last element is the
            // certificate used to look up the root.
            ArrayList cadenaCertificacion = UtilCustodia.obtenerCadenaCertificacion(certStore, signer.getSID());
            BitLog.debug("CAdESBuilder: Cadena obtenida con "+cadenaCertificacion.size() + " certificados");
            certSigner=new CertificadoX509((X509Certificate)cadenaCertificacion.get(0));
            BitLog.debug("CAdESBuilder: Obtenemos el certificado del firmante en la posici\u00ef\u00bf\u0153n 0");

            BitLog.debug("CAdESBuilder: Vamos a obtener las referencias de revocacion del certificado del firmante y anaydiras al vector de referencias de revocacion");
            // The signer's own certificate gets a revocation reference first, but it gets no
            // certificate reference below.
            crlOcspRefVector.add(getCrlOcspRef(signer,certSigner.getX509Certificado()));
            
            BitLog.debug("CAdESBuilder: Vamos a obtener el certificado raiz de la cadena. Primero obtenemos el certificado penultimo para mirar su issuer");
            // The last certificate of the chain found in the store is passed to the DAO to find
            // the stored root. No root on record aborts with a C-level CadESException.
            CertificadoX509 lastSubCa =new CertificadoX509((X509Certificate)cadenaCertificacion.get(cadenaCertificacion.size() - 1));
            BitLog.debug("CAdESBuilder: SubjectName del penultimo certificado"+lastSubCa.getSubjectName());
            cerRaiz = certificadoRaizDAO.getCertificadoRaiz(lastSubCa);
            if (cerRaiz==null)
            {
                throw new CadESException(CadESException.CADES_C, "No se encuentra el certificado raiz del certificado emitido por "+certSigner.getIssuer());
            }
            BitLog.debug("CAdESBuilder: Certificado raiz obtenido");
            // The signer's certificate is removed and the stored root appended. For a chain
            // [signer, subCA] the list becomes [subCA, root], giving certificate references for
            // subCA and root and revocation references for signer and subCA, so two of each.
            cadenaCertificacion.remove(0);
            BitLog.debug("CAdESBuilder: Eliminamos el certificado 0, o sea el certificado del signer. Dicho certificado no tendra referencia en el vector de referencias");
            cadenaCertificacion.add(cerRaiz.getCertificado());
            BitLog.debug("CAdESBuilder: Anaydimos a la cadena de certificacion el certificado raiz");
            for (int ic=0; ic<cadenaCertificacion.size(); ic++)
            {
                X509Certificate cert = (X509Certificate)cadenaCertificacion.get(ic);
                BitLog.debug("CAdESBuilder: Creamos la referencia en el vector de referencias a certificados para el certificado "+ic+ " de la cadena de certificacion");
                otherCertsIdVector.add(this.getOtherCertID(cert));
                // The last element is the appended root, which gets a certificate reference but no
                // revocation reference.
                if (ic != cadenaCertificacion.size() - 1)
                {
                    BitLog.debug("CAdESBuilder: Creamos la referencia de revocacion en el vector de referencias de revocacion para el certificado "+ic+ " de la cadena de certificacion");
                    crlOcspRefVector.add(this.getCrlOcspRef(signer, cert));
                }
                else
                {
                    BitLog.debug("CAdESBuilder: No se anyade en el vector de refencias de revocacion, referencia para el certificado raiz");
                    
                }
            }

            // Both attributes are appended to the kept attributes. Each DERSet holds one entry per
            // reference built above.
            DERSet derSetCertificateReferences = new DERSet (otherCertsIdVector);
            certificateReferencesAttribute = new Attribute(OID_CERTIFICATE_REFERENCES, derSetCertificateReferences);
            BitLog.debug("CAdESBuilder: Creamos el nuevo atributo no firmado con las referencias a los certificados");

            DERSet derSetRevocationReferences = new DERSet (crlOcspRefVector);
            revocationReferencesAttribute = new Attribute(OID_REVOCATION_REFERENCES, derSetRevocationReferences);
            BitLog.debug("CAdESBuilder: Creamos el nuevo atributo no firmado con las referencias a los recursos de revocacion");
            
            vectorAttributes.add(certificateReferencesAttribute);
            vectorAttributes.add(revocationReferencesAttribute);
            BitLog.debug("CAdESBuilder: Anaydimos los dos atributos no firmados al vector de atributos que teniamos en memoria");
            newUnsignedAttributes = new AttributeTable(vectorAttributes);
            newSigner=SignerInformation.replaceUnsignedAttributes(signer, newUnsignedAttributes);
            BitLog.debug("CAdESBuilder: Reemplazamos la lista de atributos no firmados en el signer");
            return newSigner;            
        }  
        catch(CertStoreException cex)
        {
            throw new CadESException (CadESException.CADES_C, cex);
        }
        catch (BitException bex) 
        {
            throw new CadESException (CadESException.CADES_C, bex);
        }
        catch(RemoteException rex)
        {
            // A RemoteException from the DAOs becomes an AccesoDatosException, while store and
            // utility failures become C-level CadESExceptions.
            throw new AccesoDatosException (rex, false);
        } 
    }
        
    /**
     * Returns a copy where each signer carries certificate values, revocation values and, where a
     * signer row exists, the custody stamp. Signer time-stamp tokens are processed recursively in
     * the same way as in the reference step, so they receive their own chain values.
     */
    public CMSSignedData addCertificateAndRevocationValuesAndTimeStampCadES_CToSigners(CMSSignedData cmsSignedData) throws CustodiaException
    {
        SignerInformationStore signerInformationStore=null;
        SignerInformationStore newSignerInformationStore=null;
        SignerInformation signer=null;
        AttributeTable unsignedAttributes=null;
        ArrayList listSigners=null;
        ArrayList listNewSigners=new ArrayList();
        CMSSignedData newCmsSignedData=null;
        
        BitLog.debug("CAdESBuilder: Procedimiento para anyaadir a cada signer los valores de de la cadena de certificadosy revocacion y el sello de custodia");
        // These reads are outside the try block, so a failure here leaves the method with the
        // library's own exception, not a CadESException.
        signerInformationStore = cmsSignedData.getSignerInfos();
        listSigners = new ArrayList(signerInformationStore.getSigners());
        try
        {
            for (int is=0; is<listSigners.size(); is++)
            {
                SignerInformation newSigner=null;
                signer=(SignerInformation)listSigners.get(is);
                BitLog.debug("CAdESBuilder: Iniciamos el procedimiento para asociar al signer:"+is+" los valores de la cadena de certificados y revocacion y el sello de custodia");
                // The certificate store comes from the structure being processed, so each
                // recursion level uses the certificates embedded in its own token.
                newSigner=addCertificateAndRevocationValuesAndCadES_CTimetampToSigner(cmsSignedData.getCertificatesAndCRLs("Collection", "BC"), signer);
                BitLog.debug("CAdESBuilder: Valores de certifiados y revocaciones anyadidos al signer");
                unsignedAttributes = newSigner.getUnsignedAttributes();
                BitLog.debug("CAdESBuilder: Obtenemos los atributos no firmados");
                Attribute atTimeStamp=(Attribute) unsignedAttributes.get(OID_TIMESTAMP_SIGNER);
                BitLog.debug("CAdESBuilder: Miramos si el signer tiene sello de tiempo para tambien anyadirle al sello los valores de la cadena de certificados y revocaci\u00ef\u00bf\u0153n");
                if (atTimeStamp!=null)
                {
                    BitLog.debug("CAdESBuilder: En efecto tiene sello de tiempo");
                    ArrayList listTimeStampSignedDataCadES_X_Long_Type_1 = new ArrayList();
                    ASN1Set timeStampsSet = atTimeStamp.getAttrValues();
                    for (int it=0; it<timeStampsSet.size(); it++)
                    {
                        BitLog.debug("CAdESBuilder: Vamos a anyador los valores de los certificados y revocaciones para el sello:"+it);
                        CMSSignedData timeStampSignedData = new CMSSignedData(timeStampsSet.getObjectAt(it).getDERObject().getEncoded());
                        BitLog.debug("CAdESBuilder: Constrido el CMSSignedData");
                        // Recursive call on the token. The token's signers normally have no signer
                        // row for this document, so they get values but no custody stamp
                        // attribute.
                        CMSSignedData timeStampSignedDataCadES_X_Long_Type_1= addCertificateAndRevocationValuesAndTimeStampCadES_CToSigners(timeStampSignedData);
                        BitLog.debug("CAdESBuilder: Valores de certifiados y revocaciones anyadidos al sello de tiempo");
                        listTimeStampSignedDataCadES_X_Long_Type_1.add(timeStampSignedDataCadES_X_Long_Type_1);
                    }
                    BitLog.debug("CAdESBuilder: Vamos a guardar todos los atributos no firmados del signer menos el del sello de tiempo porque lo vamos a sustituir por el nuevo sello modificado");
                    // All attributes except the signer time stamp are carried over, and one new
                    // time-stamp attribute with the updated tokens is appended, as in the
                    // reference step.
                    ASN1EncodableVector vectorAttributes = (ASN1EncodableVector)unsignedAttributes.toASN1EncodableVector();
                    ASN1EncodableVector newVectorAttributes=new ASN1EncodableVector();
                    for (int iv=0; iv<vectorAttributes.size(); iv++)
                    {
                        Attribute at =(Attribute)vectorAttributes.get(iv);
                        if (!at.getAttrType().equals(OID_TIMESTAMP_SIGNER))
                        {
                            newVectorAttributes.add(at);
                        }
                    }
                    BitLog.debug("CAdESBuilder: Ya tenemos los atributos no firmados del signer en memoria");
                    BitLog.debug("CAdESBuilder: Ahora vamos a crear el nuevo atributo para guardar los sellos de tiempo que hemos modificado");
                    ASN1EncodableVector timeStampAtrVector = new ASN1EncodableVector();
                    for (int j=0; j<listTimeStampSignedDataCadES_X_Long_Type_1.size(); j++)
                    {
                        CMSSignedData timeStampSignedDataCadES_X_Long_Type_1=(CMSSignedData)listTimeStampSignedDataCadES_X_Long_Type_1.get(j);
                        ASN1InputStream asn1InputStream = new ASN1InputStream (timeStampSignedDataCadES_X_Long_Type_1.getEncoded());
                        timeStampAtrVector.add(asn1InputStream.readObject());
                    }
                    BitLog.debug("CAdESBuilder: Atributo creado");
                    DERSet derSet = new DERSet (timeStampAtrVector);
                    Attribute timeStampTokenAttribute = new Attribute(OID_TIMESTAMP_SIGNER, derSet);
                    newVectorAttributes.add(timeStampTokenAttribute);
                    BitLog.debug("CAdESBuilder: Anyadimos el nuevo atributo no firmado con el nuevo sello de tiempo a la lista en memoria");
                    AttributeTable attributeTable=new AttributeTable(newVectorAttributes);
                    newSigner=newSigner.replaceUnsignedAttributes(newSigner, attributeTable);
                    BitLog.debug("CAdESBuilder: Reemplazamos la lista de atributos no firmados del signer por la nueva lista");
                }
                else
                {
                    BitLog.debug("CAdESBuilder: Pues no tiene sello de tiempo");
                }
                listNewSigners.add(newSigner);
            }
            BitLog.debug("CAdESBuilder: Creamos la nueva signerInformationStore con los signers modificados");
            newSignerInformationStore = new SignerInformationStore(listNewSigners);
            newCmsSignedData=cmsSignedData.replaceSigners(cmsSignedData, newSignerInformationStore);
            BitLog.debug("CAdESBuilder: Creamos el nuevo cmsSignedData");
            newCmsSignedData.getSignedContent();
            return newCmsSignedData;
        }
        catch (NoSuchAlgorithmException nsax) 
        {
            throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, nsax);
        } 
        catch (NoSuchProviderException nspex) 
        {
            throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, nspex);
        } 
        catch (CMSException cex) 
        {
            throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, cex);
        }  
        catch (IOException iox) 
        {
            throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, iox);
        }
    }
    
    /**
     * Rebuilds one signer's unsigned attributes with certificate values, revocation values and the
     * stored custody stamp. Earlier attributes of those three types are dropped first, so a
     * repeated run replaces them instead of duplicating them.
     */
    private SignerInformation addCertificateAndRevocationValuesAndCadES_CTimetampToSigner(CertStore certStore, SignerInformation signer) throws CustodiaException
    {
        AttributeTable unsignedAttributes=null;
        Attribute certificateValuesAttribute=null;
        Attribute revocationValuessAttribute=null;
        Attribute timeStampOverCadES_CAttribute=null;
        AttributeTable newUnsignedAttributes=null;
        ASN1EncodableVector vectorAttributes=null;
        SignerInformation newSigner=null;
        CertificadoRaizData cerRaiz=null;
        CertificadoX509 certSigner=null;
        PeticionData pet=null;
        ASN1EncodableVector certificateValuesVector=new ASN1EncodableVector();
        ASN1EncodableVector revocationValuesVector=new ASN1EncodableVector();
        CertificateList certificateList=null;
        FirmanteData fim=null;
        SelloListadoData sellos=null;
        SelloData sello=null;
        
        BitLog.debug("CAdESBuilder: Procedimiento para anyadir los certificados de la cadena y recursos de revocacion al signer");
        try
        {
            // The signature digest is the key for both the validation requests and the signer row.
            byte[] digestSignatura = UtilCustodia.getDigestSignature(signer, algoritmoHash);
            BitLog.debug("CAdESBuilder: Calculamos el diges de la firma");
            unsignedAttributes = signer.getUnsignedAttributes();
            BitLog.debug("CAdESBuilder: Obtenemos la lista de atributos no firmados");
            vectorAttributes=new ASN1EncodableVector();
            
            if (unsignedAttributes!=null)
            {
                BitLog.debug("CAdESBuilder: Tiene atributos no firmados");
                ASN1EncodableVector oldVectorAttributes=(ASN1EncodableVector) unsignedAttributes.toASN1EncodableVector();
                BitLog.debug("CAdESBuilder: Vamos a guardarlos en memoria menos los que almacenan los certificados, recursos y sello de custodia");
                for (int iv=0; iv< oldVectorAttributes.size(); iv++)
                {
                    Attribute at =(Attribute)oldVectorAttributes.get(iv);
                    if (!at.getAttrType().equals(OID_CERTIFICATE_VALUES) && !at.getAttrType().equals(OID_REVOCATION_VALUES) && !at.getAttrType().equals(OID_TIMESTAMP_CADES_C))
                    {
                        vectorAttributes.add(at);
                    }
                }                
            }

            BitLog.debug("CAdESBuilder: Obtenemos la cadena de certificacion");
            ArrayList cadenaCertificacion = UtilCustodia.obtenerCadenaCertificacion(certStore, signer.getSID());
            certSigner=new CertificadoX509((X509Certificate)cadenaCertificacion.get(0));
            BitLog.debug("CAdESBuilder: Obtenemos el certificado del signer de la posicion 0");
            BitLog.debug("CAdESBuilder: Queremos peticion con digest: "+es.bralera.signatura.utils.Base64.encodeBytes(digestSignatura)+ " certificado: "+certSigner.getSubjectName() +" documento: "+documento.getCodigoExterno());
            // The request that validated the signer's certificate for this document must exist, or
            // a CadESException is thrown. Its CRL is wrapped in a sequence and tagged [0].
            // Otherwise the basic OCSP response is wrapped in a sequence and tagged [1].
            pet=peticionDAO.getPeticionDigestSignaturaCertificado(digestSignatura, certSigner.getX509Certificado(), documento.getId());
            BitLog.debug("CAdESBuilder: Obtenemos la peticion de la base de datos que se utilizo para validar el certificado del firmante");
            if (pet==null)
            {
                BitLog.debug("CAdESBuilder: No hemos encontrado la peticion en la base de datos");
                throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, "No se encuentra el recurso de validacion del certificado "+certSigner.getSubjectName());
            }
            else
            {
                // The CRL path is taken when a CRL is present. The OCSP path assumes a response is
                // present whenever the CRL is absent.
                if (pet.getCrl()!=null)
                {
                    BitLog.debug("CAdESBuilder: La peticion representa una CRL");
                    X509CRL crl = pet.getCrl().getX509CRL();
                    ASN1InputStream asn1=new ASN1InputStream(crl.getEncoded());
                    certificateList= new CertificateList((ASN1Sequence)asn1.readObject());
                    DERSequence crlListSequence = new DERSequence (certificateList);
                    DERTaggedObject crlVals = new DERTaggedObject(0, crlListSequence);
                    revocationValuesVector.add(crlVals);
                    BitLog.debug("CAdESBuilder: CRL metida en el vector de valores de revocacion");
                }
                else
                {
                    BitLog.debug("CAdESBuilder: La peticion representa una respuesta OCSP");
                    BasicOCSPResp basicOCSPResp=pet.getRespuestaOCSP();
                    ASN1InputStream asn1=new ASN1InputStream(basicOCSPResp.getEncoded());
                    DERSequence ocspVals = new DERSequence (asn1.readObject());
                    DERTaggedObject ocspValsTagged = new DERTaggedObject(1, ocspVals);
                    revocationValuesVector.add(ocspValsTagged);
                    BitLog.debug("CAdESBuilder: Respusta OCSP metida en el vector de valores de revocacion");
                }
            }

            BitLog.debug("CAdESBuilder: Vamos a buscar el certificado raiz de la cadena en la base de datos. Miramos el issuder del certificado");
            // As in the reference step, the last chain certificate locates the stored root. The
            // signer certificate is then removed and the root appended, so the signer's own
            // certificate is not among the values.
            CertificadoX509 lastSubCa =new CertificadoX509((X509Certificate)cadenaCertificacion.get(cadenaCertificacion.size() - 1));
            cerRaiz = certificadoRaizDAO.getCertificadoRaiz(lastSubCa);
            if (cerRaiz==null)
            {
                throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, "No se encuentra el certificado raiz del certificado emitido por "+certSigner.getIssuer());
            }
            BitLog.debug("CAdESBuilder: Encontramos el certifiado raiz en la base de datos:"+cerRaiz.getSubject());
            cadenaCertificacion.remove(0);
            BitLog.debug("CAdESBuilder: Eliminamos el certificado del signer de la cadena de certificacion");
            cadenaCertificacion.add(cerRaiz.getCertificado());
            BitLog.debug("CAdESBuilder: Anyadimos el certificado raiz en la cadena de certificacion");
            BitLog.debug("CAdESBuilder: Vamos a recorrer la cadena de certifaicacion para crear los atributos no firmados con los valores. Tenemos "+cadenaCertificacion.size()+" certificados");
            // Each remaining certificate is stored as its full DER encoding. For [subCA, root]
            // this gives two certificate values, and revocation values come from signer and subCA,
            // so two of each.
            for (int i=0; i<cadenaCertificacion.size(); i++)
            {
                X509Certificate cert=(X509Certificate)cadenaCertificacion.get(i);
                ASN1InputStream asn1=new ASN1InputStream(cert.getEncoded());
                certificateValuesVector.add(asn1.readObject());
                BitLog.debug("CAdESBuilder: Incorporamos el certificado:"+i+" en el vector de certificados. Certificado:"+cert.getSubjectDN().getName());
                // Revocation values are added for all but the appended root, and each one needs a
                // stored request for that certificate under this signer's digest.
                if (i!=cadenaCertificacion.size() -1)
                {
                    BitLog.debug("CAdESBuilder: Como no es el certificado raiz vamos a buscar en base de datos el recurso de revocacion para este certificado");
                    pet=peticionDAO.getPeticionDigestSignaturaCertificado(digestSignatura, cert, documento.getId());
                    if (pet==null)
                    {
                        throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, "No se encuentra el recurso de validacion del certificado "+cert.getSubjectDN().getName());
                    }
                    BitLog.debug("CAdESBuilder: Peticion encontrada:"+pet.getId());
                    if (pet.getCrl()!=null)
                    {
                        BitLog.debug("CAdESBuilder: Es CRL");
                        X509CRL crl = pet.getCrl().getX509CRL();
                        ASN1InputStream asn1Pet=new ASN1InputStream(crl.getEncoded());
                        certificateList= new CertificateList((ASN1Sequence)asn1Pet.readObject());
                        DERSequence crlListSequence = new DERSequence (certificateList);
                        DERTaggedObject crlVals = new DERTaggedObject(0, crlListSequence);
                        revocationValuesVector.add(crlVals);
                        BitLog.debug("CAdESBuilder: Anyadimos la CRL al vector de recursos de revocacion");
                    }
                    else
                    {
                        BitLog.debug("CAdESBuilder: Es OCSP");
                        BasicOCSPResp basicOCSPResp=pet.getRespuestaOCSP();
                        ASN1InputStream asn1Pet=new ASN1InputStream(basicOCSPResp.getEncoded());
                        DERSequence ocspVals = new DERSequence (asn1Pet.readObject());
                        DERTaggedObject ocspValsTagged = new DERTaggedObject(1, ocspVals);
                        revocationValuesVector.add(ocspValsTagged);
                        BitLog.debug("CAdESBuilder: Anyadimos la respuesta OCSP al vector de recursos de revocacion");
                    }
                }
            }
            DERSet derSetCertificateReferences = new DERSet (certificateValuesVector);
            certificateValuesAttribute = new Attribute(OID_CERTIFICATE_VALUES, derSetCertificateReferences);
            DERSet derSetRevocationReferences = new DERSet (revocationValuesVector);
            revocationValuessAttribute = new Attribute(OID_REVOCATION_VALUES, derSetRevocationReferences);
            vectorAttributes.add(certificateValuesAttribute);
            vectorAttributes.add(revocationValuessAttribute);
            BitLog.debug("CAdESBuilder: Construismos los atributos no firmados para almacenar los certificados de la cadena y los recursos de revocacion");
            
            
            BitLog.debug("CAdESBuilder: Obtenemos el sello de tiempo de custodia del firmante si es que existe, los firmantes de los sellos de tiempo no tienen sello de custodia. ");
            // A signer without a row, the usual case for time-stamp authority signers, gets no
            // custody attribute. A signer with a row but no custody stamp throws, which is why
            // generarSelloCustodia must run first.
            fim=firmanteDAO.getFirmanteDigestDocumento(digestSignatura, documento.getId(),  documento.getVersionJerarquiaFirmas());
            if (fim!=null)
            {
                BitLog.debug("CAdESBuilder: Firmante encontrado:"+fim.getId());
                BitLog.debug("CAdESBuilder: Vamos a buscar el sello de custodia asociado al firmante");
                sellos=selloDAO.getSellosFirmanteTipo(fim.getId(), TipoSello.CUSTODIA.getCodigoLOV());
                BitLog.debug("CAdESBuilder: Recuperamos "+sellos.getNumeroFilas()+" sellos de custodia");
                if (sellos.getNumeroFilas()==0)
                {
                    throw new CadESException(CadESException.CADES_X_LONG_TYPE_1, "No se encuentra el sello de custodia para el firmante "+fim.getNombre());
                }
                else if (sellos.getNumeroFilas()!=0)
                {
                    // Only the first custody stamp returned by the DAO is used, even if several
                    // are stored.
                    sello =(SelloData)sellos.getData(0);
                    BitLog.debug("CAdESBuilder: Sello leido del repositorio");
                    sello.setEncoded(custodiaRepository.leerDatosFichero(sello.getRutaFichero(),documento.getVersionJerarquiaFirmas()));
                    BitLog.debug("CAdESBuilder: Sello leido del repositorio");
                    // The stamp is parsed as a TimeStampToken and its imprint read only as a
                    // check. A failure is printed and processing continues with the same bytes.
                    try
                    {
                        TimeStampToken tst = new TimeStampToken(new CMSSignedData(sello.getEncoded()));
                        tst.getTimeStampInfo().getMessageImprintDigest();
                        BitLog.debug("CAdESBuilder: Creamos el TimeStampToken con el sello para ver que es un sello");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // The custody token is parsed back to ASN.1 and becomes the single value of
                    // the custody time-stamp attribute.
                    ASN1InputStream asn1Sello=new ASN1InputStream(sello.getEncoded());
                    DERSet setSello = new DERSet (asn1Sello.readObject());
                    timeStampOverCadES_CAttribute = new Attribute(OID_TIMESTAMP_CADES_C, setSello);
                    BitLog.debug("CAdESBuilder: Creamos el atributo no firmado con el sello de custodia");
                    vectorAttributes.add(timeStampOverCadES_CAttribute);
                    BitLog.debug("CAdESBuilder: Lo anyadimos al vector de atributos no firmados");
                }
            }
            else
            {
                BitLog.debug("CAdESBuilder: No hemos encontrado el firmante en base de datos");
            }
            newUnsignedAttributes = new AttributeTable(vectorAttributes);
            BitLog.debug("CAdESBuilder: Nueva tabla de atributos no firmados creada");
            newSigner=SignerInformation.replaceUnsignedAttributes(signer, newUnsignedAttributes);
            BitLog.debug("CAdESBuilder: Reemplazamos la lista de atributos no firmados en el signer");
            return newSigner;   
            
        }
        catch(CertStoreException cex)
        {
            throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, cex);
        }
        catch (BitException bex) 
        {
            throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, bex);
        }
        catch (CertificateEncodingException cenx) 
        {
            throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, cenx);
        } 
        catch (IOException iox) 
        {
            throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, iox);
        }
        catch (CRLException crlx) 
        {
            throw new CadESException (CadESException.CADES_X_LONG_TYPE_1, crlx);
        } 
    }

    /**
     * Gives every signer the archive time-stamp attribute through addArchiveTimeStampsToSigner and
     * returns a copy with the new signers. There is no try block, so exceptions from a signer
     * propagate as thrown.
     */
    private CMSSignedData addArchiveTimeStampsToSigners(CMSSignedData cmsSignedData) throws CustodiaException
    {
        SignerInformationStore signerInformationStore=null;
        SignerInformationStore newSignerInformationStore=null;
        SignerInformation signer=null;
        ArrayList listSigners=null;
        ArrayList listNewSigners=new ArrayList();
        SignerInformation newSigner=null;
        CMSSignedData newCmsSignedData=null;
        BitLog.debug("CAdESBuilder: Procedimiento para a\u00ef\u00bf\u0153adir a cada signer un sello de tiempo de archivado");
        signerInformationStore = cmsSignedData.getSignerInfos();
        listSigners = new ArrayList(signerInformationStore.getSigners());
        for (int is=0; is<listSigners.size(); is++)
        {
            signer=(SignerInformation)listSigners.get(is);
            BitLog.debug("CAdESBuilder: Iniciamos el procedimiento para asociar al signer "+is+" el sello de tiempo de archivado");
            newSigner=addArchiveTimeStampsToSigner(signer);
            BitLog.debug("CAdESBuilder: Proceso realizado con exito");
            listNewSigners.add(newSigner);
        }
        newSignerInformationStore = new SignerInformationStore(listNewSigners);
        newCmsSignedData=cmsSignedData.replaceSigners(cmsSignedData, newSignerInformationStore);
        BitLog.debug("CAdESBuilder: Todos los signers tienen su sello de archivado a\u00ef\u00bf\u0153adido. Retornamos el nuevo cmsSignedData");
        return newCmsSignedData;
    }
    
    
    /**
     * Appends one archive time-stamp attribute holding every stored archive stamp of the signer.
     * Each stamp is first extended with its own references and values. Existing unsigned
     * attributes are copied without filtering.
     */
    private SignerInformation addArchiveTimeStampsToSigner(SignerInformation signer) throws CustodiaException
    {
        AttributeTable unsignedAttributes=null;
        Attribute archiveTimestampAttribute=null;
        AttributeTable newUnsignedAttributes=null;
        ASN1EncodableVector vectorAttributes=null;
        SignerInformation newSigner=null;
        SelloData sello=null;
        SelloListadoData sellos= new SelloListadoData();
        FirmanteData fim=null;
        
        try
        {
            BitLog.debug("CAdESBuilder: Procedimiento para anyadir el sello de tiempo de archivado al signer");
            unsignedAttributes = signer.getUnsignedAttributes();
            BitLog.debug("CAdESBuilder: Recuperamos la lista de atributos no firmados");
            if (unsignedAttributes==null)
            {
                BitLog.debug("CAdESBuilder: No tiene");
                vectorAttributes=new ASN1EncodableVector();
            }
            else
            {
                BitLog.debug("CAdESBuilder: Si tiene, los guardamos en memoria");
                vectorAttributes=unsignedAttributes.toASN1EncodableVector();
                
            }
            byte[] digestSignature=UtilCustodia.getDigestSignature(signer, algoritmoHash);
            BitLog.debug("CAdESBuilder: Calculamos el digest de la firma para recuperar el firmante de la base de datos");
            // The signer row is required here. Without it a CadESException tagged as the T level
            // is thrown.
            fim=firmanteDAO.getFirmanteDigestDocumento(digestSignature, documento.getId(), documento.getVersionJerarquiaFirmas());
            if (fim==null)
            {
                throw new CadESException(CadESException.CADES_T, "No se encuentra al fimante con digest de la signatura en Base64 : "+es.bralera.signatura.utils.Base64.encodeBytes(digestSignature));
            }
            BitLog.debug("CAdESBuilder: Firmante localizado con id:"+fim.getId());
            // Zero stored archive stamps still produces the attribute, with an empty value set.
            sellos=selloDAO.getSellosFirmanteTipo(fim.getId(), TipoSello.ARCHIVADO.getCodigoLOV());
            
            ASN1EncodableVector attrValuesVector = new ASN1EncodableVector();
            BitLog.debug("CAdESBuilder: Recuperamos "+sellos.getNumeroFilas()+" sellos de archivado asociados al firmante");
            for (int i =0; i<sellos.getNumeroFilas(); i++)
            {
                sello=(SelloData)sellos.getData(i);
                BitLog.debug("CAdESBuilder: Leemos el sello:"+i+" del repositorio");
                // Each token is read from disk and parsed as CMS so that the C and X-Long Type 1
                // steps can run on its own signers.
                sello.setEncoded(custodiaRepository.leerDatosFichero(sello.getRutaFichero(),documento.getVersionJerarquiaFirmas()));
                CMSSignedData cmsSignedDataSello = new CMSSignedData(sello.getEncoded());
                BitLog.debug("CAdESBuilder: Creamos el objeto cmsSignedData del sello");
                cmsSignedDataSello=addCertificateAndRevoctaionReferencesToSigners(cmsSignedDataSello);
                BitLog.debug("CAdESBuilder: Anyadimos las referencias de certificados y revocacion al sello de archivado");
                cmsSignedDataSello=addCertificateAndRevocationValuesAndTimeStampCadES_CToSigners(cmsSignedDataSello);
                BitLog.debug("CAdESBuilder: Anyadimos los valores de la cadena de certificacion y recursos de revocacion y sello de custodia al sello de archivado");
                // Wrapping the result as a TimeStampToken makes sure it still is one. A structure
                // that is not a token ends in a TSPException, reported as an A-level
                // CadESException.
                TimeStampToken tstToken=new TimeStampToken(cmsSignedDataSello);
                ASN1InputStream asn1Is=new ASN1InputStream(tstToken.getEncoded());
                attrValuesVector.add(asn1Is.readObject());
                BitLog.debug("CAdESBuilder: Anyadimos el sello al vector para anyadirlo como atributo no firmado");                
            }
            archiveTimestampAttribute = new Attribute(OID_ARCHIVE_TIMESTAMP, new DERSet(attrValuesVector));
            BitLog.debug("CAdESBuilder: Creamos el atributo no firmado con los sellos de archivado");
            vectorAttributes.add(archiveTimestampAttribute);
            BitLog.debug("CAdESBuilder: Anyadimos el atributo al vector en memoria");
            newUnsignedAttributes = new AttributeTable(vectorAttributes);
            newSigner=SignerInformation.replaceUnsignedAttributes(signer, newUnsignedAttributes);
            BitLog.debug("CAdESBuilder: Reemplazamos los atributos no firmados del firmante");
            return newSigner;
        }
        catch (RemoteException rex)
        {
            throw new AccesoDatosException(rex, false);
        }
        catch (IOException iox)
        {
            throw new CadESException(CadESException.CADES_A, iox);
        } 
        catch (CMSException cex) 
        {
            throw new CadESException(CadESException.CADES_A, cex);
        } 
        catch (TSPException tsx)
        {
            throw new CadESException(CadESException.CADES_A, tsx);
        }   
    }
   
    /**
     * Builds an OtherCertID for one certificate: the digest of its DER encoding under the
     * configured algorithm, plus issuer name and serial number when the issuer DN is not empty.
     */
    private ASN1Sequence getOtherCertID(X509Certificate x509Certificate) throws CustodiaException
    {
        IssuerSerial issuerSerial=null;
        MessageDigest digester=null;
        OtherCertID otherCertId=null;
        
        try
        {
            BitLog.debug("CAdESBuilder: Vamos a construir la estructura OtherCertID para anyadir la referencia al certificado");
            digester=MessageDigest.getInstance(algoritmoHash, "BC");
            BitLog.debug("CAdESBuilder: Creamos el digester con el algoritmo:"+algoritmoHash);
            // The hash covers the whole encoded certificate, so any byte change in the certificate
            // gives a different reference.
            byte[] digest = digester.digest(x509Certificate.getEncoded());
            BitLog.debug("CAdESBuilder: Calculamos el digest del certificado codificado");
            issuerSerial=null;
            
            // The issuer DN string is parsed again into an X509Name and placed as a single
            // directory name with the serial number.
            if (!BitCadena.esCadenaVacia(x509Certificate.getIssuerDN().getName()))
            {
                BitLog.debug("CAdESBuilder: El nombre del IssuerDN no esta en blanco por lo que lo incorporamos a la estructura. Valor:"+x509Certificate.getIssuerDN().getName());
                GeneralName generalName = new GeneralName(new X509Name (x509Certificate.getIssuerDN().getName()));
                GeneralNames generalNames = new GeneralNames(generalName);
                DERInteger serialNumber = new DERInteger(x509Certificate.getSerialNumber());
                BitLog.debug("CAdESBuilder: serialNumber:"+serialNumber);
                issuerSerial = new IssuerSerial(generalNames, serialNumber);
            }
            
            if (issuerSerial!=null)
            {
                BitLog.debug("CAdESBuilder: Creamos el OtherCertID con el digest del certificado y el issuer");
                otherCertId = new OtherCertID(new AlgorithmIdentifier(algoritmoHash), digest, issuerSerial);
            }
            else
            {
                BitLog.debug("CAdESBuilder: Creamos el OtherCertID solo con el digest del certificado");
                // Without an issuer name the reference holds only the algorithm and digest.
                otherCertId = new OtherCertID(new AlgorithmIdentifier(algoritmoHash), digest);
            }
            return (ASN1Sequence) otherCertId.toASN1Object();
        }
        catch (NoSuchAlgorithmException nsax) 
        {
            throw new CadESException (CadESException.CADES_C, nsax);
        } 
        catch (NoSuchProviderException nspex) 
        {
            throw new CadESException (CadESException.CADES_C, nspex);
        }
        catch (CertificateEncodingException cex) 
        {
            throw new CadESException (CadESException.CADES_C, cex);
        }
    }

    /**
     * Builds one revocation reference for a certificate from the stored validation request found
     * by this signer's digest, the certificate and the document id. It returns a sequence holding
     * one tagged element: [0] CRL list id or [1] OCSP list id.
     */
    private ASN1Sequence getCrlOcspRef(SignerInformation signer, X509Certificate x509Certificate) throws CustodiaException
    {
        PeticionData pet=null;
        ASN1EncodableVector crlOcspRefVector = new ASN1EncodableVector();
        
        try
        {
            BitLog.debug("CAdESBuilder: Vamos a construir la estructura CrlOcspRef para anyadir la referencia de revocacion");
            byte[] digestSignatura = UtilCustodia.getDigestSignature(signer, algoritmoHash);
            BitLog.debug("CAdESBuilder: calculamos el digest de la firma del signer con el algoritmo:"+algoritmoHash);
            
            // Requests are keyed by the processed signer's digest. When recursion handles a
            // time-stamp token, the token signer's digest is used, so requests must exist under
            // that key.
            pet=peticionDAO.getPeticionDigestSignaturaCertificado(digestSignatura, x509Certificate, documento.getId());
            BitLog.debug("CAdESBuilder: Recueramos de la base de datos la peticion de validacion del certificado");
            if (pet==null)
            {
                throw new CadESException (CadESException.CADES_C, " No se puede obtener la informacion de revocacion del certificado "+x509Certificate.getSubjectDN().getName());
            }
            BitLog.debug("CAdESBuilder: La hemos encontrado por lo que va bien");
            // A CRL, when present, takes precedence. Only when both the CRL and the OCSP response
            // are absent is a C-level CadESException thrown.
            if (pet.getCrl()!=null)
            {
                BitLog.debug("CAdESBuilder: La peticion fue CRL por lo que vamos a construir la estructura OcspListID");
                DERTaggedObject CRLListIdTagged = new DERTaggedObject (0, this.getCRLListID(pet.getCrl().getX509CRL()));
                crlOcspRefVector.add(CRLListIdTagged);
            }
            else
            {
                if (pet.getRespuestaOCSP()==null)
                {
                    throw new CadESException (CadESException.CADES_C, " No se puede obtener la informacion de revocacion del certificado "+x509Certificate.getSubjectDN().getName());
                    
                }
                else
                {
                    BitLog.debug("CAdESBuilder: La peticion fue OCSP por lo que vamos a construir la estructura CRLListID");
                
                    DERTaggedObject OCSPListIdTagged = new DERTaggedObject (1, this.getOcspListID(pet.getRespuestaOCSP()));
                    crlOcspRefVector.add(OCSPListIdTagged);
                }
            }
            BitLog.debug("CAdESBuilder: Retornamos la estructura CrlOcspRef");
            return new DERSequence (crlOcspRefVector);
        }
        catch(RemoteException rex)
        {
            throw new AccesoDatosException(rex, false);
        }
    }

    /**
     * Builds an OCSP list id with one entry. The entry pairs an identifier (responder id and
     * production time) with a DigestInfo over the encoded response.
     */
    private ASN1Sequence getOcspListID(BasicOCSPResp ocspResp)
    {
        ASN1EncodableVector OcspListIDVector = new ASN1EncodableVector();
        ASN1EncodableVector OcspResponsesIDSequenceVector = new ASN1EncodableVector();
        DERSequence OcspResponsesIDSequenceSequence=null;
        ASN1EncodableVector OcspResponsesIDVector = new ASN1EncodableVector();
        DERSequence OcspResponsesIDSequence=null;
        
        try
        {
            BitLog.debug("CAdESBuilder: Construimos el otherOcspRepHash que un otherHash que se constuye con un digestInfo");
            // CadESException is thrown from this method without a throws clause, so it must be an
            // unchecked exception.
            MessageDigest digester=MessageDigest.getInstance(algoritmoHash, "BC");
            byte[] digest = digester.digest(ocspResp.getEncoded());
            BitLog.debug("CAdESBuilder: Calculamos el digest de la respuesta OCSP codficada con el algoritmo:"+algoritmoHash);
            // The DigestInfo carries the algorithm identifier built from the configured hash
            // string, together with the digest of the whole encoded basic response.
            DigestInfo info = new DigestInfo(new AlgorithmIdentifier(algoritmoHash), digest);

            BitLog.debug("CAdESBuilder: Construimos el vector encodable para OcspIdentifier");
            ASN1EncodableVector ocspIdentifierVector = new ASN1EncodableVector();
            ResponderID responderID = ocspResp.getResponderId().toASN1Object();
            ocspIdentifierVector.add(responderID);
            BitLog.debug("CAdESBuilder: Anyadimos el responderID:"+responderID);
            
            // The production time is encoded as GeneralizedTime, unlike the CRL issue time, which
            // is encoded as UTCTime.
            ocspIdentifierVector.add(new DERGeneralizedTime(ocspResp.getProducedAt()));
            DERSequence ocspIdentifierSequence = new DERSequence (ocspIdentifierVector);
            BitLog.debug("CAdESBuilder: Anyadimos el prodeceAt:"+ocspResp.getProducedAt());
            
            
            BitLog.debug("CAdESBuilder: Anyadimos el ocspIdentifier al OcspResponsesID");
            // The identifier comes before the hash in the response id, and that response id is
            // wrapped in a one-element sequence before it goes into the outer list id.
            OcspResponsesIDVector.add(ocspIdentifierSequence);
            OcspResponsesIDVector.add(info);
            OcspResponsesIDSequence = new DERSequence (OcspResponsesIDVector);
            OcspResponsesIDSequenceVector.add(OcspResponsesIDSequence);
            OcspResponsesIDSequenceSequence = new DERSequence (OcspResponsesIDSequenceVector);
            OcspListIDVector.add(OcspResponsesIDSequenceSequence);
            BitLog.debug("CAdESBuilder: Estructura retornada");
            return new DERSequence(OcspListIDVector);
        }
        catch (NoSuchAlgorithmException nsax)
        {
            throw new CadESException(CadESException.CADES_C, nsax);
        }
        catch (NoSuchProviderException nspex)
        {
            throw new CadESException(CadESException.CADES_C, nspex);
        }
        catch (IOException iox)
        {
            throw new CadESException(CadESException.CADES_C, iox);
        }
        
    }
    
     /**
      * Builds a CRL list id with one entry. The entry pairs a DigestInfo over the encoded CRL with
      * an identifier made of the CRL issuer name and its thisUpdate time.
      */
     private ASN1Sequence getCRLListID(X509CRL crl)
    {
        ASN1EncodableVector CRLListIDVector = new ASN1EncodableVector();
        ASN1EncodableVector CRLValidateIDSequenceVector = new ASN1EncodableVector();
        DERSequence CRLValidateIDSequenceSequence=null;
        ASN1EncodableVector CRLValidateIDVector = new ASN1EncodableVector();
        DERSequence CRLValidateIDSequence=null;
        
        try
        {
            BitLog.debug("CAdESBuilder: Construimos el otherCrlHash que un otherHash que se constuye con un digestInfo");
            MessageDigest digester=MessageDigest.getInstance(algoritmoHash, "BC");
            byte[] digest = digester.digest(crl.getEncoded());
            BitLog.debug("CAdESBuilder: Calculado el hash de la CRL codificada con el algoritmo:"+algoritmoHash);
            // The hash comes first in the validate id here, the reverse of the order used in the
            // OCSP structure above.
            DigestInfo info = new DigestInfo(new AlgorithmIdentifier(algoritmoHash), digest);

            BitLog.debug("CAdESBuilder: Anyadimos el otherCertHash el vector encodable para construir el CRLValidateID");
            CRLValidateIDVector.add(info);
            
            BitLog.debug("CAdESBuilder: COnstruimos el vector encodable para el crlIdentifier");
            ASN1EncodableVector crlIdentifierVector = new ASN1EncodableVector();
            // The issuer DN string is parsed again into an X509Name, and thisUpdate is encoded as
            // UTCTime.
            crlIdentifierVector.add(new X509Name (crl.getIssuerDN().getName()));
            BitLog.debug("CAdESBuilder: Anaydmos el crlissuer:"+crl.getIssuerDN().getName());
            crlIdentifierVector.add(new DERUTCTime(crl.getThisUpdate()));
            BitLog.debug("CAdESBuilder: Anaydmos el crlIssuedTime:"+crl.getThisUpdate());
            BitLog.debug("CAdESBuilder: Obtenemos la secuencia crlIdentfier");
            DERSequence crlIdentifierSequence = new DERSequence (crlIdentifierVector);
            BitLog.debug("CAdESBuilder: Anyadimos el crlIdentifier al CRLValidateID");
            CRLValidateIDVector.add(crlIdentifierSequence);
            // The validate id is wrapped in a one-element sequence, which is the single element of
            // the returned list id.
            CRLValidateIDSequence = new DERSequence (CRLValidateIDVector);
            BitLog.debug("CAdESBuilder: Obtenemos la secuencua de CRLValidateID");
            CRLValidateIDSequenceVector.add(CRLValidateIDSequence);
            BitLog.debug("CAdESBuilder: Anyadimos la secuencia a CRLValidateIDSequenceVector");
            CRLValidateIDSequenceSequence = new DERSequence (CRLValidateIDSequenceVector);
            BitLog.debug("CAdESBuilder: Anyadimos la la secunia de CRLValidateIDSequence a CRLListIDVector");
            CRLListIDVector.add(CRLValidateIDSequenceSequence);
            return new DERSequence(CRLListIDVector);
        }
        catch (NoSuchAlgorithmException nsax)
        {
            throw new CadESException(CadESException.CADES_C, nsax);
        }
        catch (NoSuchProviderException nspex)
        {
            throw new CadESException(CadESException.CADES_C, nspex);
        }
        catch (CRLException crlx)
        {
            throw new CadESException(CadESException.CADES_C, crlx);
        }
        
    }
    
    /**
     * Counts nested signature layers by descending into each multipart/signed message's content
     * part until the content is no longer multipart/signed. For a message signed twice over text:
     * layer 1 gives the inner signed message (count 1), layer 2 gives the text (count 2), and the
     * loop stops.
     */
    private int obtenerNivelFirmaSMIME(Session session, MimeMessage mime) throws CustodiaException
    {
        String contentType=null;
        
        try
        {
            int nivel=0;
            while(mime.isMimeType(MULTIPART_SIGNED))
            {
                Multipart multipart = (Multipart)mime.getContent();
                // Every part of the current multipart is examined. The multipart was captured
                // before mime is reassigned, so reassigning mime does not change the loop.
                for (int ip=0; ip<multipart.getCount(); ip++)
                {
                    Part part = (Part)multipart.getBodyPart(ip);
                    
                    // Parts of any of the four signature or PKCS types are skipped. Each other
                    // part is parsed as a message and counted, so a layer with two content parts
                    // adds 2 and the last one is descended into.
                    if ((!part.isMimeType(PKCS_SIGNATURE))&&
                            (!part.isMimeType("application/x-pkcs7-mime"))&&
                            (!part.isMimeType("application/x-pkcs7-signature"))&&
                            (!part.isMimeType("application/x-pkcs10")))
                    {
                        mime=new MimeMessage(session, part.getInputStream());
                        nivel++;
                    }
                }
            }
            // A top-level message that is not multipart/signed leaves the count at 0 and is
            // rejected.
            if (nivel==0)
            {
                throw new DocumentoSMIMEException("El documento no es S/MIME");
            }
            return nivel;
        }
        catch (MessagingException mex)
        {
            throw new DocumentoSMIMEException(mex);
        }
        catch (ClassCastException ccex)
        {
            throw new DocumentoSMIMEException("No se encontro un Multipart donde se esperaba ");
        }
        catch (IOException ioex)
        {
            throw new DocumentoSMIMEException(ioex);
        }
    }
   
   /**
    * Returns the number of signature fields in the PDF. A null AcroFields or an empty list of
    * signature names throws DocumentoPDFFirmadoException.
    */
   private int obtenerNivelFirmaPDF(AcroFields acroFields) throws CustodiaException
   {
       if (acroFields==null)
       {
           throw new DocumentoPDFFirmadoException("El documento PDF no est\u00ef\u00bf\u0153 firmado, utilize la operaci\u00ef\u00bf\u0153n para custodiar documento sin firmar para proceder a su custodia");
       }
       ArrayList signatureNames =  acroFields.getSignatureNames();
       if (signatureNames.size() == 0)
       {
           throw new DocumentoPDFFirmadoException("El documento PDF no est\u00ef\u00bf\u0153 firmado, utilize la operaci\u00ef\u00bf\u0153n para custodiar documento sin firmar para proceder a su custodia");
       }
       return signatureNames.size();
   }
   
   /**
    * Count computed by the constructor. It is 0 for documents that are neither S/MIME nor signed
    * PDF.
    */
   public int getNivelesFirma()
   {
       return nivelesFirma;
   }
}
