/*
 * Raises a stored XML signature to higher XAdES levels by editing a parsed DOM of the document and
 * adding timestamps and validation data kept in the database and on disk. The constructor loads
 * the document bytes, parses and validates them, groups the signatures into levels and keeps the
 * first level; later steps touch only the signatures of that level. Each public build method first
 * runs the build of the level below, so buildXAdES_A walks T, C, X, X-L and then A in that order
 * over the same DOM. The C step fills certificate, CRL and OCSP lists keyed by SignatureValue Id,
 * and the X-L step reads them back. Most steps overwrite the shared current-signer field once per
 * signature, and getBytes serialises the DOM once the wanted level is built.
 */
package es.bralera.signatura.custodia;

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
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DocumentoXAdESException;
import es.bralera.signatura.error.GeneracionSelloException;
import es.bralera.signatura.error.TipoDocumentoNotFoundException;
import es.bralera.signatura.error.XAdESException;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.BuilderInterface;
import es.bralera.signatura.utils.CertificadoFactory;
import es.bralera.signatura.validacion.CRL;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;
import es.mityc.firmaJava.libreria.utilidades.UtilidadTratarNodo;
import es.mityc.firmaJava.libreria.xades.CanonicalizationEnum;
import es.mityc.firmaJava.libreria.xades.ResultadoValidacion;
import es.mityc.firmaJava.libreria.xades.UtilidadXadesA;
import es.mityc.firmaJava.libreria.xades.errores.BadFormedSignatureException;
import es.mityc.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.implementations.Canonicalizer11_OmitComments;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.x509.util.StreamParsingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XAdESBuilder implements BuilderInterface {
	/**
	 * Number of signature levels found when the document was parsed; the list is set only in
	 * procesarXAdES.
	 */
	public int getNivelesFirma() {
        return nivelesFirma.size();
    }

	/**
	 * Returns the builder's own list, not a copy, so a caller's changes are seen by the build
	 * steps that read its first element.
	 */
	public ArrayList<NivelFirmaXAdES> getNivelesFirmaXAdES() {
        return nivelesFirma;
    }

	/**
	 * Validation results produced when the DOM was parsed; the signature levels were grouped from
	 * them.
	 */
	public List<ResultadoValidacion> getResultadosValidacion() {
        return resultadosValidacion;
    }

    /**
     * Names of the XAdES levels this builder can reach; they are plain, non-final static strings,
     * so any code can reassign them.
     */
    public static String XAdES = "XAdES";
    public static String XAdES_T = "XAdES-T";
    public static String XAdES_C = "XAdES-C";
    public static String XAdES_X = "XAdES-X";
    public static String XAdES_X_L = "XAdES-X-L";
    public static String XAdES_A = "XAdES-A";
    
    /**
     * Parsed document that every build step edits in place and that getBytes serialises.
     */
    protected Document dom;
    /**
     * Shared with cadesBuilder; when it arrives without bytes the constructor fills them from
     * disk.
     */
    protected DocumentoData documento = null;
    protected UnidadDisco custodiaRepository;
    /**
     * Hash algorithm name read from configuration in the constructor; it is passed to
     * MessageDigest and to UnidadSellado for each digest and each new timestamp made in this
     * class.
     */
    protected String algoritmoHash = null;
    protected SelloDAO selloDAO = null;
    protected FirmanteDAO firmanteDAO = null;
    /**
     * Signer record of the signature being processed; each step overwrites it per signature, and
     * sellar reads it, so it must be set before sellar runs.
     */
    protected FirmanteData fim = null;
    protected CertificadoRaizDAO certificadoRaizDAO = null;
    protected PeticionDAO peticionDAO = null;
    /**
     * Filled by the C step, mapping the digest of each SignatureValue text to that text.
     */
    protected Hashtable<byte[], String> digestSigs = null;
    /**
     * These three maps are keyed by SignatureValue Id; the C step resets and fills each
     * signature's lists and the X-L step reads them, so they hold data only after buildXAdES_C has
     * run on this instance.
     */
    protected Hashtable<String, List<X509Certificate>> certsFirmantes = null;
    protected Hashtable<String, List<CRL>> crlsFirmantes = null;
    protected Hashtable<String, List<BasicOCSPResp>> ocspsFirmantes = null;

    /**
     * Last digest computed by the hashing helpers; each call overwrites it.
     */
    protected byte[] messageDigest = null;
    /**
     * Adds CAdES certificate values, revocation values and a timestamp to the CMS stamps handled
     * in the T step.
     */
    protected CadESBuilder cadesBuilder = null;
    /**
     * First element of nivelesFirma; only the signatures of this level receive new properties.
     */
    protected NivelFirmaXAdES ultimosFirmantes;
    protected ArrayList<NivelFirmaXAdES> nivelesFirma;
    protected List<ResultadoValidacion> resultadosValidacion;
    /**
     * Writes the XAdES elements in the namespace version detected from the document.
     */
    protected XAdESUtil util;

    /**
     * Requires a document of class XAdES: for any other class dom stays null, the namespace lookup
     * below fails and an AccesoDatosException is thrown. Bytes already set on the document are
     * used as they are; otherwise they are read from disk.
     */
    public	XAdESBuilder(UnidadDisco custodiaRepository, DocumentoData doc) {
    	
        BitLog.debug("XAdESBuilder: procesando parámetros del constructor");

        this.documento = doc;
        this.custodiaRepository = custodiaRepository;
        // The CAdES builder receives the same DocumentoData object, so bytes set on it below are
        // visible to it as well.
        this.cadesBuilder = new CadESBuilder(custodiaRepository, this.documento);

        // Obtenemos los objetos que acceden a la base de datos
        BitLog.debug("XAdESBuilder: obteniendo DAOs");
        this.selloDAO = SelloDAO.getDAO();
        this.firmanteDAO = FirmanteDAO.getDAO();
        this.certificadoRaizDAO = CertificadoRaizDAO.getDAO();
        this.peticionDAO = PeticionDAO.getDAO();

        try {
            BitLog.debug("XAdESBuilder: obteniendo valor de configuración " + ConfigDAO.ALGORITMO_HASH);
            // A RemoteException here or while reading the file becomes an AccesoDatosException
            // flagged false, ending construction.
            this.algoritmoHash = ConfigDAO.getValue(ConfigDAO.ALGORITMO_HASH);
            BitLog.debug("XAdESBuilder: se usará el algoritmo de hash " + this.algoritmoHash);
            if (doc.getBytes() == null) {
                BitLog.debug("XAdESBuilder: leyendo bytes del documento del repositorio");
                // The file is located by its path plus the document's signature-hierarchy version,
                // the same pair used for every stamp file read in this class.
                doc.setBytes(UnidadDisco.leerDatosFichero(doc.getRutaFichero(), doc.getVersionJerarquiaFirmas()));
            }
            BitLog.debug("XAdESBuilder: leidos " + doc.getBytes().length + " bytes del repositorio");
            if (doc.getClase().equals(DocumentoData.XADES)) {
                BitLog.debug("XAdESBuilder: clase de documento XAdES");
                this.procesarXAdES();
                BitLog.debug("XAdESBuilder: documento XAdES procesado");
            }
        }
        catch (java.rmi.RemoteException rex) {
            throw new AccesoDatosException("Error leyendo configuracion " + rex.getMessage(), false);
        }
        catch (IOException iox) {
            iox.printStackTrace();
        }
        BitLog.debug("XAdESBuilder: inicializando atributos de la instancia");
        // The maps are created after parsing, so a parse failure ends construction before they
        // exist.
        this.certsFirmantes = new Hashtable<String, List<X509Certificate>>();
        this.crlsFirmantes = new Hashtable<String, List<CRL>>();
        this.ocspsFirmantes = new Hashtable<String, List<BasicOCSPResp>>();
        this.digestSigs = new Hashtable<byte[], String>();
        
        BitLog.debug("XAdESBuilder: extrayendo version de XAdES del documento original");
        // A partir del parseo de la firma XAdES extraemos la versión
        String xadesNS;
        try {
            // The namespace URI of the first QualifyingProperties element found under the root
            // identifies the XAdES version; any failure, including a missing element or a null
            // DOM, is reported as an AccesoDatosException flagged true.
            xadesNS = ((Element) UtilidadTratarNodo.obtenerNodos(this.dom.getDocumentElement(), 5, "QualifyingProperties").get(0)).getNamespaceURI();
            BitLog.debug("XAdESBuilder: URI de la version de XAdES: " + xadesNS);
            this.util = new XAdESUtil(xadesNS);
        }
        catch (Exception e) {
            throw new AccesoDatosException("Error extrayendo version XAdES", true);
        }
       
        BitLog.debug("XAdESBuilder: fin del constructor");
    }
    /**
     * Parses the bytes into dom, validates the signatures through the XAdES library and groups the
     * results into levels, keeping the first level as ultimosFirmantes.
     */
    private void procesarXAdES() throws CustodiaException {
        BitLog.debug("XAdESBuilder: parseando el XML a DOM");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the namespace URI read in the constructor and for
            // the namespace lookups later done on this DOM.
            dbf.setNamespaceAware(true);
            // No se resuelven entidades ni DTD externos
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            this.dom = db.parse(new ByteArrayInputStream(this.documento.getBytes()));
            // Any failure in validation or grouping, including an empty level list making get(0)
            // fail, falls into the last catch and becomes a DocumentoXAdESException.
            this.resultadosValidacion = XAdESUtil.validarXAdES(this.dom);
            this.nivelesFirma = XAdESUtil.getNivelesFirma(this.resultadosValidacion);
            this.ultimosFirmantes = this.nivelesFirma.get(0);
        }
        catch (SAXException se) {
            // Unparseable XML and read errors are both reported as an unknown document type rather
            // than as a bad signature.
            throw new TipoDocumentoNotFoundException(se);
        }
        catch (IOException se) {
            throw new TipoDocumentoNotFoundException(se);
        }
        catch (Exception e) {
            throw new DocumentoXAdESException(e);
        }
    }
    

    /*
    ***************************************
    *    Métodos para construir XAdES     *
    ***************************************
    */
    public void buildXAdES_T() throws CustodiaException {
        // A CustodiaException is rethrown as it is, so an error already classified by a lower step
        // keeps its classification; any other exception is wrapped with this level's code. The
        // other build methods follow the same pattern.
        try {
            BitLog.debug("XAdESBuilder: para construir XAdES-T se invoca a addSignatureTimeStamp()");
            this.addSignatureTimeStamp();
        } catch (CustodiaException ce){
        	throw ce;
        }
        catch (Exception ex) {
            throw new XAdESException(XAdESException.XADES_T, ex);
        }
    }
    /**
     * Each level method runs the full chain below it, so one call here performs T and then C;
     * calling buildXAdES_T first on the same instance would repeat the T step on the DOM.
     */
    public void buildXAdES_C() throws CustodiaException {
        try {
        	BitLog.debug("XAdESBuilder: para construir XAdES-C se invoca primero la construccion de XAdES-T");
            this.buildXAdES_T();
            BitLog.debug("XAdESBuilder: para finalizar XAdES-C se invoca a addCompleteCertificateAndRevocationRefs()");
            this.addCompleteCertificateAndRevocationRefs();
        } catch (CustodiaException ce){
        	throw ce;
        }
        catch (Exception ex) {
            throw new XAdESException(XAdESException.XADES_C, ex);
        }
    }
    public void buildXAdES_X() throws CustodiaException {
        try {
        	BitLog.debug("XAdESBuilder: para construir XAdES-X se invoca primero la construcción de XAdES-C");
            this.buildXAdES_C();
            BitLog.debug("XAdESBuilder: para finalizar XAdES-X se invoca a addSigAndRefsTimeStamp()");
            // This step creates no stamps: it fails unless a custodial stamp for each signer is
            // already stored in the database.
            this.addSigAndRefsTimeStamp();
        } catch (CustodiaException ce){
        	throw ce;
        }
        catch (Exception ex) {
            throw new XAdESException(XAdESException.XADES_X, ex);
        }
    }
    public void buildXAdES_X_L() throws CustodiaException {
        try {
        	BitLog.debug("XAdESBuilder: para construir XAdES-X-L se invoca primero la construcción de XAdES-X");
            this.buildXAdES_X();
            BitLog.debug("XAdESBuilder: para finalizar XAdES-X se invoca a addCertificatesAndRevocationValues()");
            // The X-L values come from the lists that the C step, run inside buildXAdES_X, left in
            // the three maps of this instance.
            this.addCertificatesAndRevocationValues();
        } catch (CustodiaException ce){
        	throw ce;
        }
        catch (Exception ex) {
            throw new XAdESException(XAdESException.XADES_X_L, ex);
        }        
    }
    public void buildXAdES_A() throws CustodiaException {
        try {
        	BitLog.debug("XAdESBuilder: para construir XAdES-A se invoca primero la construcción de XAdES-X-L");
            this.buildXAdES_X_L();
            BitLog.debug("XAdESBuilder: para finalizar XAdES-A se invoca a addArchiveTimeStamp()");
            // Signers without stored archive stamps are left at X-L without an error.
            this.addArchiveTimeStamp();
        } catch (CustodiaException ce){
        	throw ce;
        }
        catch (Exception ex) {
            throw new XAdESException(XAdESException.XADES_A, ex);
        }
    }

    
    /**
     * Serialises the current DOM with a default identity Transformer, so the output reflects every
     * step applied so far, using the factory's default output settings.
     */
    public byte[] getBytes() throws TransformerConfigurationException, TransformerException {
    	BitLog.debug("XAdESBuilder: instanciando clases para la conversión del DOM en array de bytes");
        Source source = new DOMSource(this.dom);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Result result = new StreamResult(out);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        BitLog.debug("XAdESBuilder: invocando transform()");
        transformer.transform(source, result);
        BitLog.debug("XAdESBuilder: devolviendo array de bytes");
        return out.toByteArray();
    }

    //Obtiene de la BD el sello del digest o, si no existe, lo genera con el tipo "tipo"
    SelloData sellar(byte[] digest, String algoritmo, String tipo) throws RemoteException {
        // Requires fim to be set: a new stamp takes its signer id and is verified against the
        // signer name. The stamp file is written before its database row is inserted, and the id
        // returned by the insert is stored back on the stamp.
        BitLog.debug("XAdESBuilder: buscando sello en BD");
        SelloData sello = this.selloDAO.getSello(digest);
        
        if (sello == null) {
            BitLog.debug("XAdESBuilder: sello no encontrado, lo generamos");
            sello = UnidadSellado.sellar(digest, this.algoritmoHash);

            BitLog.debug("XAdESBuilder: firmante del sello: " + this.fim.getId() + " tipo: " + tipo + " digest: " + Base64.encodeBytes(digest));
            sello.setIdFirmante(this.fim.getId());
            sello.setTipo(tipo);
            
            BitLog.debug("XAdESBuilder: verificamos sello");
            UnidadSellado.verificarSello(sello, this.fim.getNombre());
            
            BitLog.debug("XAdESBuilder: guardamos el sello generado en disco");
            UnidadDisco.almacenarSello(this.documento, sello);                
            
            BitLog.debug("XAdESBuilder: insertamos el sello en base de datos");
            sello.setId(this.selloDAO.insSello(sello));
        }
        else {
            BitLog.debug("XAdESBuilder: sello encontrado en BD, leemos bytes de disco");
            // A stamp found in the database carries only its file path, so the encoded bytes are
            // loaded from disk with the document's hierarchy version.
            sello.setEncoded(UnidadDisco.leerDatosFichero(sello.getRutaFichero(), this.documento.getVersionJerarquiaFirmas()));
        }
        return sello;
    }
    
    /**
     * Lookup-only counterpart of sellar: it never generates a stamp and returns null when the
     * digest has no stored stamp, loading the encoded bytes when one exists.
     */
    SelloData obtenerSelloArchivado(byte[] digest, String algoritmo) throws RemoteException {

        
        BitLog.debug("XAdESBuilder: buscamos el sello solicitado en BD");
        SelloData sello = this.selloDAO.getSello(digest);
        if (sello != null) {
            BitLog.debug("XAdESBuilder: sello encontrado en BD, leemos bytes de disco");
            sello.setEncoded(UnidadDisco.leerDatosFichero(sello.getRutaFichero(), this.documento.getVersionJerarquiaFirmas()));
        }
        else {
            BitLog.debug("XAdESBuilder: sello no encontrado, devolveremos NULL");
        }
         
        return sello;
    }


    /*
    *************************************************
    *   Métodos privados para añadir componentes    *
    *   de sellado y validación XAdES               * 
    *************************************************
    */

    private void addSignatureTimeStamp() throws NoSuchAlgorithmException, java.rmi.RemoteException, CMSException, IOException {

        
        // Adds a signature timestamp to each signature of the first level. For each one it hashes
        // the SignatureValue, finds the signer for that digest, document and hierarchy version,
        // and either reuses its stored signer-type stamps or generates, verifies and stores one; a
        // signature with no signer record is only logged.
        BitLog.debug("XAdESBuilder: preparando parámetros para construir XAdES-T");
        
        
        BitLog.debug("XAdESBuilder: obteniendo SignatureValue de la firma XMLDSIG");
        ArrayList<ResultadoValidacion> firmas = this.ultimosFirmantes.getFirmas();
        BitLog.debug("XAdESBuilder: recorriendo [" + firmas.size() + "] firmantes");
        for (int i = 0; i < firmas.size(); i++) {
            BitLog.debug("XAdESBuilder: obteniendo firmante iteración número " + i);

            String signatureValue = XAdESUtil.getValorFirma(firmas.get(i));
            BitLog.debug("XAdESBuilder: calculando digest del SignatureValue");            

            // This digest comes from getDigestSignature on the value text, while the later steps
            // call getDigest on its bytes; the signer lookup below matches on this digest.
            byte[] digestSignature = UtilCustodia.getDigestSignature(signatureValue, this.algoritmoHash);
            this.fim = this.firmanteDAO.getFirmanteDigestDocumento(digestSignature, this.documento.getId(), this.documento.getVersionJerarquiaFirmas());

            SelloData sello;
            if (this.fim!=null) { // hay firmante

                SelloListadoData sellos = this.selloDAO.getSellosFirmanteTipo(this.fim.getId(), TipoSello.FIRMANTE.getCodigoLOV());
                
                // Every stored signer-type stamp is enriched, not just the first, and all of them
                // reach buildXAdEST together in one listing.
                if (sellos.getNumeroFilas()!=0) {  // ya hay sellos, se completan todos los de la lista

                    for (int iSello = 0; iSello < sellos.getNumeroFilas(); iSello++) {
                        sello = (SelloData) sellos.getData(iSello);
                        BitLog.debug("XAdESBuilder: sello encontrado en BD, leemos bytes de disco");
                        sello.setEncoded(UnidadDisco.leerDatosFichero(sello.getRutaFichero(), this.documento.getVersionJerarquiaFirmas()));
                        BitLog.debug("XAdESBuilder: añadiendo referencias de certificacion del propio sello");
                        // The stamp bytes are parsed as CMS signed data so the CAdES builder can
                        // add certificate values, revocation values and a timestamp to its
                        // signers; the result replaces the encoding only in memory.
                        CMSSignedData selloPre = new CMSSignedData(sello.getEncoded());
                        CMSSignedData selloPost = this.cadesBuilder.addCertificateAndRevocationValuesAndTimeStampCadES_CToSigners(selloPre);
                        sello.setEncoded(selloPost.getEncoded());
                    }
                }
                else {
                    BitLog.debug("XAdESBuilder: sello no encontrado. Se procede a generarlo");
                    try {
                        // Any failure while creating the stamp becomes a GeneracionSelloException
                        // flagged true.
                        sello = UnidadSellado.sellar(digestSignature, this.algoritmoHash);
                    }
                    catch (Exception e) {
                        throw new GeneracionSelloException(e,true);
                    }
                    BitLog.debug("XAdESBuilder: ponemos el tipo firmante al sello generado");
                    sello.setTipo(TipoSello.FIRMANTE.getCodigoLOV());
                    BitLog.debug("XAdESBuilder: ponemos el ID (" + this.fim.getId() + ") al sello generado");
                    sello.setIdFirmante(this.fim.getId());
                    BitLog.debug("XAdESBuilder: verificamos el sello para el firmante (" + this.fim.getNombre() + ")");
                    // The order matters: type and signer id are set before verification, the file
                    // is stored before the database insert, and the id from the insert is set on
                    // the stamp before its validation results are recorded against it.
                    UnidadSellado.verificarSello(sello, this.fim.getNombre());
                    BitLog.debug("XAdESBuilder: almacenamos el sello en disco");
                    UnidadDisco.almacenarSello(this.documento, sello);
                    BitLog.debug("XAdESBuilder: insertamos el sello en base de datos");
                    sello.setId(this.selloDAO.insSello(sello));
                    
                    BitLog.debug("XAdESBuilder: procesamos resultados de validación del sello");
                    ResultadoValidacionCertificado rse;
                    ArrayList resultadosValidacion = sello.getResultadosValidacion();
                    // The null check lets a stamp that carries no validation results skip the
                    // loop.
                    for (int ir = 0; resultadosValidacion != null && ir < resultadosValidacion.size(); ir++) {
                        BitLog.debug("XAdESBuilder: obteniendo resultado validación número " + ir);
                        rse = (ResultadoValidacionCertificado) resultadosValidacion.get(ir);
                        BitLog.debug("XAdESBuilder: guardando en BD el resultado de la validación");
                        this.selloDAO.insPeticionSello(rse, sello);
                    }
                    // Pushing the new stamp into the empty listing lets the single buildXAdEST
                    // call below treat both branches alike.
                    sellos.pushData(sello);
                    
                    BitLog.debug("XAdESBuilder: añadiendo referencias de certificacion del propio sello");
                    CMSSignedData selloPre = new CMSSignedData(sello.getEncoded());
                    CMSSignedData selloPost = this.cadesBuilder.addCertificateAndRevocationValuesAndTimeStampCadES_CToSigners(selloPre);
                    sello.setEncoded(selloPost.getEncoded());
                }
                
            
                
                BitLog.debug("XAdESBuilder: se construye XAdES-T usando el sello leido");
                // Reached only when a signer exists; the listing holds either the enriched stored
                // stamps or the one new stamp.
                this.util.buildXAdEST(this.dom, sellos, firmas.get(i));
                
                
            }
            else {
                BitLog.debug("XAdESBuilder: firmante no encontrado");
            }
        }
    }

    private void addCompleteCertificateAndRevocationRefs() throws CertificateEncodingException, NoSuchAlgorithmException, java.rmi.RemoteException, StreamParsingException, CRLException, IOException {

        // Obtenemos todas las listas necesarias para construir XAdES-C

        CertificadoRaizDAO certificadoraizDao = CertificadoRaizDAO.getDAO();
        
        // For each signature of the first level, collects its certificate chain and the CRLs and
        // OCSP responses stored with the matching validation requests, then writes the complete
        // references through XAdESUtil. The lists stay in the shared maps for the later X-L step.
        BitLog.debug("XAdESBuilder: preparando parámetros para construir XAdES-C");                
        
        BitLog.debug("XAdESBuilder: obteniendo certificados de la firmas XMLDSIG");
        ArrayList<ResultadoValidacion> firmas = this.ultimosFirmantes.getFirmas();
        BitLog.debug("XAdESBuilder: recorriendo [" + firmas.size() + "] firmantes");
        
        String sigValueID;
        PeticionData pet = null;
        BasicOCSPResp ocsp;
        CRL crl;

        for (int i = 0; i < firmas.size(); i++) {
        	
        	// Reset per signature so a request found for the previous signature is never passed to
        	// buildXAdESC for this one.
        	pet = null;
            sigValueID = firmas.get(i).getDatosFirma().getSigValueId();
            // New lists replace any from an earlier run, and they are created even when the
            // signature has no Object node, so the X-L step finds a list, possibly empty, for each
            // first-level signature.
            this.certsFirmantes.put(sigValueID, new ArrayList<X509Certificate>());
            this.crlsFirmantes.put(sigValueID, new ArrayList<CRL>());
            this.ocspsFirmantes.put(sigValueID, new ArrayList<BasicOCSPResp>());

            BitLog.debug("XAdESBuilder: firma " + (i + 1) + " de " + firmas.size() + ". Localizando X509Certificate");

            Node objectNode = XAdESUtil.getObjectNode(this.dom, firmas.get(i).getDatosFirma().getSigValueId());
            String signatureValue = XAdESUtil.getValorFirma(firmas.get(i));
            // The value text is turned into bytes with the platform's default charset before
            // hashing; the request lookups below match on this digest.
            byte[] digestSignatura = UtilCustodia.getDigest(signatureValue.getBytes(), this.algoritmoHash);
            this.digestSigs.put(digestSignatura, signatureValue);
            
            if (objectNode == null) {
                BitLog.debug("XAdESBuilder: no se encuentra el object para " + firmas.get(i).getDatosFirma().getSigValueId());
            }
            else {

                BitLog.debug("XAdESBuilder: recuperando certificados de la API del MITyC");
                
                
                // Copied into a new list so the root can be appended without changing the list
                // held by the validation result.
                ArrayList<X509Certificate> cadenaCertificacion = new ArrayList<X509Certificate>(firmas.get(i).getDatosFirma().getCadenaFirma().getCertificates());
                
                CertificadoRaizData raiz;

                // Si la cadena de firma solo trae un certificado, se intenta recuperar el certificado raíz
                // a partir de él; si tampoco se encuentra, se lanza una excepción
                
                if (cadenaCertificacion.size() == 1) {
                    BitLog.debug("XAdESBuilder: la API de MITyC nos devuelve solo un certificado, recuperamos el certificado raíz");
                    // The root is looked up from the signer certificate re-parsed through
                    // CertificadoFactory; a chain of one therefore ends with two certificates.
                    raiz = certificadoraizDao.getCertificadoRaiz(new CertificadoX509(CertificadoFactory.getCertificate(cadenaCertificacion.get(0).getEncoded())));
                    if (raiz == null) {
                        BitLog.debug("XAdESBuilder: no hemos podido recuperar el certificado raíz");
                        throw new CertificateEncodingException("No se ha podido recuperar el certificado raíz para el firmante " + firmas.get(i).getDatosFirma().getSigValueId());
                    }
                    cadenaCertificacion.add(raiz.getCertificado());
                }
                
                BitLog.debug("XAdESBuilder: recorriendo cadena de certificación (" + cadenaCertificacion.size() + " certificados)");
                X509Certificate cert;
                // Every certificate goes into the list, but only those before the last get a
                // request lookup, since the last is taken as the root. With the chain signer,
                // intermediate, root, requests are sought for the signer and the intermediate, and
                // the root is only referenced.
                for (int j = 0; j < cadenaCertificacion.size(); j++) {
                    cert = cadenaCertificacion.get(j);
                    BitLog.debug("XAdESBuilder: certificado con SN " + cert.getSerialNumber());
                    this.certsFirmantes.get(sigValueID).add(cert);
                    if (j < (cadenaCertificacion.size() - 1)) {
                        BitLog.debug("XAdESBuilder: buscando petición correspondiente a la signatura y certificado actuales");
                        BitLog.debug("XAdESBuilder: Queremos peticion con digest: " + Base64.encodeBytes(digestSignatura) +
                                " certificado: " + cert.getSerialNumber().toString()  +
                                " documento: " + this.documento.getId());
                        // pet is reassigned on each lookup, so buildXAdESC receives the result for
                        // the last certificate before the root: if the signer's request is found
                        // but the intermediate's is not, pet is null.
                        pet = this.peticionDAO.getPeticionDigestSignaturaCertificado(digestSignatura, cert, this.documento.getId());
                        if (pet != null) {
                            BitLog.debug("XAdESBuilder: petición encontrada");
                            crl = pet.getCrl();
                            if (crl != null) {
                                BitLog.debug("XAdESBuilder: añadiendo CRL");
                                this.crlsFirmantes.get(sigValueID).add(crl);
                            }
                            ocsp = pet.getRespuestaOCSP();
                            if (ocsp != null) {
                                BitLog.debug("XAdESBuilder: añadiendo respuesta OCSP");
                                this.ocspsFirmantes.get(sigValueID).add(ocsp);
                            }
                        }
                    }
                }
                if (this.crlsFirmantes.get(sigValueID).isEmpty() && this.ocspsFirmantes.get(sigValueID).isEmpty()) {
                }
                BitLog.debug("XAdESBuilder: se añaden componentes XAdES-C para el firmante");
                // Called once per signature with that signature's lists; signatures without an
                // Object node get no C properties.
                this.util.buildXAdESC(this.dom, this.certsFirmantes.get(sigValueID), this.crlsFirmantes.get(sigValueID), this.ocspsFirmantes.get(sigValueID), pet, firmas.get(i));
            }

        }
    }

    private void addSigAndRefsTimeStamp() throws NoSuchAlgorithmException, CanonicalizationException, RemoteException, CMSException, IOException, FirmaXMLError {

        // Adds the timestamp over signature and references for each first-level signature using a
        // stored custodial stamp. A missing signer, or a signer with no custodial stamp, stops the
        // whole step with an XAdESException at X level; when several stamps exist only the first
        // row is used.
        BitLog.debug("XAdESBuilder: preparando parámetros para construir XAdES-X");

        byte[] sigDigest;
        String sigValue;
        SelloListadoData listaSellos;
        SelloData sello;
        HashMap<String, String> namespaces = new HashMap<String, String>();

        for (ResultadoValidacion fir : this.ultimosFirmantes.getFirmas()) {
            sigValue = XAdESUtil.getValorFirma(fir);
            
            // Same digest as in the C step: the value text in the platform's default charset,
            // hashed with the configured algorithm.
            sigDigest = UtilCustodia.getDigest(sigValue.getBytes(), this.algoritmoHash);


            BitLog.debug("XAdESBuilder: buscando si ya existe sello para firmante con value " + sigValue);
            this.fim = this.firmanteDAO.getFirmanteDigestDocumento(sigDigest, this.documento.getId(), this.documento.getVersionJerarquiaFirmas());

            if (this.fim == null) {
                throw new XAdESException(XAdESException.XADES_X,"No se encuentra el firmante con id " + fir.getDatosFirma().getSigValueId());
            }
            else {

                listaSellos = this.selloDAO.getSellosFirmanteTipo(this.fim.getId(), TipoSello.CUSTODIA.getId());
                if (listaSellos.getNumeroFilas() == 0) {
                    throw new XAdESException(XAdESException.XADES_X, "No se encuentra el sello de custodia para el firmante con id " + fir.getDatosFirma().getSigValueId());
                }
                else {    
                    sello = (SelloData) listaSellos.getData(0);
                    BitLog.debug("XAdESBuilder: sello encontrado en BD, leemos bytes de disco");
                    sello.setEncoded(UnidadDisco.leerDatosFichero(sello.getRutaFichero(), this.documento.getVersionJerarquiaFirmas()));
                }
                
                // The stamp's bytes were loaded from disk just before, so buildXAdESX receives its
                // encoded form.
                this.util.buildXAdESX(this.dom, sello, fir);
                 
            }
        }
    }


    private void addCertificatesAndRevocationValues() throws CertificateEncodingException, CRLException, IOException, FirmaXMLError {
        // Writes the full certificate, CRL and OCSP values for each first-level signature from the
        // lists collected by the C step; it depends on buildXAdES_C having run on this instance,
        // which the build chain ensures.
        BitLog.debug("XAdESBuilder: se construye XAdES-X-L con los certificados, CRLs y/o respuestas OCSP completos");
        for (ResultadoValidacion fir : this.ultimosFirmantes.getFirmas()) {
        	String sigValueID = fir.getDatosFirma().getSigValueId();
            this.util.buildXAdESXL(this.dom, this.certsFirmantes.get(sigValueID), this.crlsFirmantes.get(sigValueID), this.ocspsFirmantes.get(sigValueID), fir);
        }
    }

    private void addArchiveTimeStamp() throws NoSuchAlgorithmException, CanonicalizationException, RemoteException, FirmaXMLError, XMLSecurityException {
        String sigValueID;
        String sigValue;
        byte[] sigDigest;
        SelloData sello = null;
        SelloListadoData listaSellos;

        // Adds archive timestamps taken only from stamps already stored as archive type; it never
        // generates one. All such stamps of the signer are loaded from disk and passed together; a
        // signer without any keeps its X-L form, while a missing signer aborts with an
        // XAdESException.
        BitLog.debug("XAdESBuilder: preparando parámetros para construir XAdES-A");
        for (ResultadoValidacion fir : this.ultimosFirmantes.getFirmas()) {
            sigValueID = fir.getDatosFirma().getSigValueId();
            sigValue = XAdESUtil.getValorFirma(fir);	
            sigDigest = UtilCustodia.getDigest(sigValue.getBytes(), this.algoritmoHash);
            this.fim = this.firmanteDAO.getFirmanteDigestDocumento(sigDigest, this.documento.getId(), this.documento.getVersionJerarquiaFirmas());
            if (this.fim == null) {
                throw new XAdESException(XAdESException.XADES_X, "No se encuentra el firmante con id " + sigValueID);
            }
            
            BitLog.debug("XAdESBuilder: buscando sellos se archivo para firma " + sigValueID);
            listaSellos = this.selloDAO.getSellosFirmanteTipo(this.fim.getId(), TipoSello.ARCHIVADO.getId());
            if (listaSellos.getNumeroFilas() > 0) {
                for (int i= 0; i < listaSellos.getNumeroFilas(); i++) {
                    BitLog.debug("XAdESBuilder: cargando de disco sello " + (i+1) + " de " + listaSellos.getNumeroFilas());
                    sello = (SelloData) listaSellos.getData(i);
                    sello.setEncoded(UnidadDisco.leerDatosFichero(sello.getRutaFichero(), this.documento.getVersionJerarquiaFirmas()));
                }
                this.util.buildXAdESA(this.dom, listaSellos, fir);
            }
            else {
                BitLog.debug("XAdESBuilder: no se han encontrado sellos de archivo para el firmante, no se modifica el XAdES-XL");
            }
        }
    }

    private String timeStampNodes(List<String> tags, boolean forzarSellado) throws NoSuchAlgorithmException, CanonicalizationException, RemoteException {
        
        // Hashes the canonical form of every element matching the given tags and returns the
        // Base64 encoding of the stamp for that digest, or null when there is none. Tags are taken
        // in list order and matches in document order, all feeding one digest, so changing either
        // order changes the digest.
        String retorno = null;
        SelloData sello = null;

        BitLog.debug("XAdESBuilder: instanciamos canonicalizador y hasheador");
        Canonicalizer11_OmitComments c11r = new Canonicalizer11_OmitComments();
        MessageDigest md = MessageDigest.getInstance(this.algoritmoHash);
        String[] tagHalf;
        NodeList nodes = null;
        
        BitLog.debug("XAdESBuilder: buscamos todos los tags especificados");
        for (String tag : tags)
        {
            nodes = null;
            // A tag with a colon after its first character is read as namespace URI and local
            // name, split on at most two colons: "urn:ns:Foo" gives "urn", "ns" and "Foo",
            // rejoined as namespace "urn:ns" and local name "Foo".
            if (tag.indexOf(":") > 0)
            {
                tagHalf = tag.split(":", 3);
                nodes = this.dom.getElementsByTagNameNS(tagHalf[0]+":"+tagHalf[1], tagHalf[2]);  
                BitLog.debug("XAdESBuilder: tratando namespace " + tagHalf[0] + ":" + tagHalf[1] + " tag " + tagHalf[2]);
            }
            else
            {
                // A tag without a colon is matched against element names as written, whatever
                // their namespace.
                nodes = this.dom.getElementsByTagName(tag);
                BitLog.debug("XAdESBuilder: tratando tag " + tag);
            }
            BitLog.debug("XAdESBuilder: recorriendo [" + nodes.getLength() + "] nodos");
            for (int i = 0; i < nodes.getLength(); i++) {
                BitLog.debug("XAdESBuilder: actualizando el hash con la versión canónica del item " + i);
                // Each match is canonicalised with Canonical XML 1.1 without comments before
                // hashing, so differences that canonicalisation removes do not change the digest.
                md.update(c11r.engineCanonicalizeSubTree(nodes.item(i)));
            }
        }
        
        this.messageDigest = md.digest();
        
        // With forzarSellado a missing stamp is generated and stored as custodial type; without it
        // only a stamp already stored for the digest is returned.
        if (forzarSellado)
        {
            BitLog.debug("XAdESBuilder: forzar sellado - si");
            sello = this.sellar(this.messageDigest, this.algoritmoHash, TipoSello.CUSTODIA.getCodigoLOV());
        }	
            
        else
        {
            BitLog.debug("XAdESBuilder: forzar sellado - no");
            // El sello de archivo sólo se obtiene si ya existe en la BD
            sello = this.obtenerSelloArchivado(this.messageDigest, this.algoritmoHash);
        }

        if (sello != null)
        {
            BitLog.debug("XAdESBuilder: el sello tiene valor");
            retorno = Base64.encodeBytes(sello.getEncoded());
        }
        else
        {
            BitLog.debug("XAdESBuilder: el sello no tiene valor");
        }
        
        return retorno;
    }

    private SelloData obtenerSelloNodos(ArrayList<Element> nodes) throws RemoteException, FirmaXMLError, NoSuchAlgorithmException {
        // Canonicalises the elements together with C14N without comments, hashes the bytes and
        // requests a new timestamp. There is no database lookup, so each call yields a fresh stamp
        // that the caller must type, assign to a signer and persist.
        BitLog.debug("XAdESBuilder: generando sello de " + nodes.size() + " nodos");
        BitLog.debug("XAdESBuilder: instanciamos canonicalizador y hasheador");
        MessageDigest md = MessageDigest.getInstance(this.algoritmoHash);
        BitLog.debug("XAdESBuilder: usando librerías MITyC para canonicalizar los nodos");
        byte[] bNodos = UtilidadTratarNodo.obtenerByte(nodes, CanonicalizationEnum.C14N_OMIT_COMMENTS);
        BitLog.debug("XAdESBuilder: creando hash a partir de nodos canonicalizados");
        md.update(bNodos);
        this.messageDigest = md.digest();
        BitLog.debug("XAdESBuilder: creando sello de tiempo a partir del hash");
        return UnidadSellado.sellar(this.messageDigest, this.algoritmoHash);
    }
    
    private SelloData obtenerSelloNodos(byte[] nodeBytes) throws RemoteException, FirmaXMLError, NoSuchAlgorithmException {
        // Same as the list overload, but the bytes are hashed exactly as given, such as the
        // archive listing built by the XAdES library.
        BitLog.debug("XAdESBuilder: generando sello de bytearray de nodos");
        BitLog.debug("XAdESBuilder: instanciamos hasheador");
        MessageDigest md = MessageDigest.getInstance(this.algoritmoHash);
        BitLog.debug("XAdESBuilder: creando hash");
        md.update(nodeBytes); 
        this.messageDigest = md.digest();
        BitLog.debug("XAdESBuilder: creando sello de tiempo a partir del hash");
        return UnidadSellado.sellar(this.messageDigest, this.algoritmoHash);
    }
    
    /* 
    ********************************************************
    *  Métodos para la generación de sellos para XAdES-C   *
    ********************************************************
    */
    public void generarSelloCustodia() throws CustodiaException {
        // Builds up to C, then stamps the C-level elements of each first-level signature and
        // stores the stamps as custodial type. A CustodiaException from the build passes through
        // unchanged because the build call sits outside the try.
        BitLog.debug("XAdESBuilder: generando sellos");
        this.buildXAdES_C();
        try {
            SelloData sello;
            Node tmp;

            BitLog.debug("XAdESBuilder: generando sellos de custodia");
            for (ResultadoValidacion fir : this.ultimosFirmantes.getFirmas()) {
                
                String sigValue = XAdESUtil.getValorFirma(fir);
                byte[] sigDigest = UtilCustodia.getDigest(sigValue.getBytes(), this.algoritmoHash);

                BitLog.debug("XAdESBuilder: buscando si ya existe sello para firmante con value " + sigValue);
                this.fim = this.firmanteDAO.getFirmanteDigestDocumento(sigDigest, this.documento.getId(), this.documento.getVersionJerarquiaFirmas());

                if (this.fim == null) {
                    throw new XAdESException(XAdESException.XADES_C, "No se encuentra el firmante con id " + fir.getDatosFirma().getSigValueId());
                }
                else {
                    BitLog.debug("XAdESBuilder: firmante encontrado ID " + this.fim.getId() + ", buscando sello");
                    // The stamped elements come from both the Signature node and the
                    // UnsignedSignatureProperties reached below; a signature lacking either aborts
                    // with an XAdESException at C level.
                    ArrayList<Element> ln = new ArrayList<Element>();
                    BitLog.debug("XAdESBuilder: construyendo lista de tipos de nodos a sellar");
                    Node signature = XAdESUtil.getSignatureNode(this.dom, fir.getDatosFirma().getSigValueId());
                    if (signature == null) {
                        throw new XAdESException(XAdESException.XADES_C, "No se encuentra el nodo Signature para la firma con id " + fir.getDatosFirma().getSigValueId());
                    }
                    
                    // The path Object, QualifyingProperties, UnsignedProperties,
                    // UnsignedSignatureProperties is followed one step at a time; a missing step
                    // leaves tmp null, so the check below reports it.
                    tmp = XAdESUtil.getObjectNode(this.dom, fir.getDatosFirma().getSigValueId());
                    if (tmp != null) {
                        tmp = XAdESUtil.getNodeByName(tmp, "QualifyingProperties");
                    }
                    if (tmp != null) {
                        tmp = XAdESUtil.getNodeByName(tmp, "UnsignedProperties");
                    }
                    if (tmp != null) {
                        tmp = XAdESUtil.getNodeByName(tmp, "UnsignedSignatureProperties");
                    }
                    if (tmp == null) {
                        throw new XAdESException(XAdESException.XADES_C, "No se ha podido alcanzar el nodo UnsignedSignatureProperties para la firma con id " + fir.getDatosFirma().getSigValueId());
                    }
                    // The order SignatureValue, SignatureTimeStamp, CompleteCertificateRefs,
                    // CompleteRevocationRefs is the order in which the elements are canonicalised
                    // and hashed, so it decides the digest.
                    ln.add((Element)XAdESUtil.getNodeByName(signature, "SignatureValue"));
                    ln.add((Element)XAdESUtil.getNodeByName(tmp, "SignatureTimeStamp"));
                    ln.add((Element)XAdESUtil.getNodeByName(tmp, "CompleteCertificateRefs"));
                    ln.add((Element)XAdESUtil.getNodeByName(tmp, "CompleteRevocationRefs"));
                    
                    BitLog.debug("XAdESBuilder: sellando");
                    sello = this.obtenerSelloNodos(ln);
                    BitLog.debug("XAdESBuilder: ponemos el tipo custodia al sello obtenido");
                    sello.setTipo(TipoSello.CUSTODIA.getCodigoLOV());
                    BitLog.debug("XAdESBuilder: el ID de firmante del sello es " + this.fim.getId());
                    sello.setIdFirmante(this.fim.getId());
                    BitLog.debug("XAdESBuilder: verificando el sello para el nombre " + this.fim.getNombre());
                    // Persistence follows the same order as in the T step: verify, store on disk,
                    // insert the row, then record the validation results against the new id.
                    UnidadSellado.verificarSello(sello, this.fim.getNombre());
                    BitLog.debug("XAdESBuilder: almacenando sello en disco");
                    UnidadDisco.almacenarSello(this.documento, sello);
                    BitLog.debug("XAdESBuilder: almacenando sello en BD");
                    sello.setId(this.selloDAO.insSello(sello));

                    BitLog.debug("XAdESBuilder: procesamos resultados de validación del sello");
                    ResultadoValidacionCertificado rse;
                    ArrayList resultadosValidacion = sello.getResultadosValidacion();
                    for (int ir = 0; resultadosValidacion != null && ir < resultadosValidacion.size(); ir++) {
                        BitLog.debug("XAdESBuilder: obteniendo resultado de validación número " + ir);
                        rse = (ResultadoValidacionCertificado) resultadosValidacion.get(ir);
                        BitLog.debug("XAdESBuilder: guardando en la BD el resultado de la validación");
                        this.selloDAO.insPeticionSello(rse, sello);
                    }
                }
            }
        }
        catch (RemoteException rex) {
            // Database errors become AccesoDatosException; algorithm, XML and I/O errors become
            // GeneracionSelloException, all flagged false.
            throw new AccesoDatosException(rex, false);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new GeneracionSelloException(nsae, false);
        }
        catch (FirmaXMLError fxe) {
            throw new GeneracionSelloException(fxe, false);
        }
        catch (IOException iox) {
            throw new GeneracionSelloException(iox, false);
        }
    }
    
    public void generarSellosArchivado() throws CustodiaException {
        // Builds up to A, then takes a new archive timestamp over each first-level signature and
        // stores it as archive type with the signer's id.
        BitLog.debug("XAdESBuilder: generando sellos");        
        this.buildXAdES_A();
        try {
            SelloData sello;

            BitLog.debug("XAdESBuilder: generando sellos de custodia");
            for (ResultadoValidacion fir : this.ultimosFirmantes.getFirmas()) {
                
                String sigValue = XAdESUtil.getValorFirma(fir);
                byte[] sigDigest = UtilCustodia.getDigest(sigValue.getBytes(), this.algoritmoHash);
                
                BitLog.debug("XAdESBuilder: buscando firma del documento " + this.documento.getId() + " para la versión de jerarquía y SignatureValueID " + fir.getDatosFirma().getSigValueId());
                this.fim = this.firmanteDAO.getFirmanteDigestDocumento(sigDigest, this.documento.getId(), this.documento.getVersionJerarquiaFirmas());
                
                if (this.fim == null) {
                    throw new XAdESException(XAdESException.XADES_C, "No se encuentra el firmante con id " + fir.getDatosFirma().getSigValueId());
                }
                else {
                    BitLog.debug("XAdESBuilder: firmante encontrado ID " + this.fim.getId());
                    BitLog.debug("XAdESBuilder: recuperando nodo firma del firmante");
                    Element signature = (Element) XAdESUtil.getSignatureNode(this.dom, fir.getDatosFirma().getSigValueId());
                    if (signature == null) {
                        throw new XAdESException(XAdESException.XADES_C, "No se encuentra el nodo Signature para la firma con id " + fir.getDatosFirma().getSigValueId());
                    }
                    // The Signature element is wrapped as an Apache XML Security signature with a
                    // null base URI, so the XAdES library can list the bytes an archive stamp
                    // covers for the detected namespace version.
                    XMLSignature xmlSig = new XMLSignature(signature, null);
                    BitLog.debug("XAdESBuilder: recuperando bytearray con todos los nodos a sellar");
                    byte[] nodosSello = UtilidadXadesA.obtenerListadoXadesA(this.util.getNamespace(), xmlSig,null);
                    BitLog.debug("XAdESBuilder: sellando");
                    // The listing is hashed as it is, without further canonicalisation.
                    sello = this.obtenerSelloNodos(nodosSello);
                    BitLog.debug("XAdESBuilder: ponemos el tipo custodia al sello obtenido");
                    sello.setTipo(TipoSello.ARCHIVADO.getCodigoLOV());
                    BitLog.debug("XAdESBuilder: poniendo fecha en el sello obtenido");
                    // The stamping date is set to the current time from the default calendar,
                    // after the stamp is created and before it is verified and stored.
                    java.sql.Timestamp ts = new java.sql.Timestamp(java.util.Calendar.getInstance().getTime().getTime());
                    sello.setFechaSellado(ts);
                    BitLog.debug("XAdESBuilder: el ID de firmante del sello es " + this.fim.getId());
                    sello.setIdFirmante(this.fim.getId());
                    BitLog.debug("XAdESBuilder: verificando el sello para el nombre " + this.fim.getNombre());
                    UnidadSellado.verificarSello(sello, this.fim.getNombre());
                    BitLog.debug("XAdESBuilder: almacenando sello en disco");
                    UnidadDisco.almacenarSello(this.documento, sello);
                    BitLog.debug("XAdESBuilder: almacenando sello en BD");
                    sello.setId(this.selloDAO.insSello(sello));

                    BitLog.debug("XAdESBuilder: procesamos resultados de validación del sello");
                    ResultadoValidacionCertificado rse;
                    ArrayList resultadosValidacion = sello.getResultadosValidacion();
                    for (int ir = 0; resultadosValidacion != null && ir < resultadosValidacion.size(); ir++) {
                        BitLog.debug("XAdESBuilder: obteniendo resultado de validación número " + ir);
                        rse = (ResultadoValidacionCertificado) resultadosValidacion.get(ir);
                        BitLog.debug("XAdESBuilder: guardando en la BD el resultado de la validación");
                        this.selloDAO.insPeticionSello(rse, sello);
                    }
                }
            }
        }
        catch (NoSuchAlgorithmException ex) {
            // Algorithm, signature-format, XML security and I/O errors become
            // GeneracionSelloException; database errors become AccesoDatosException, all flagged
            // false.
            throw new GeneracionSelloException(ex, false);
        }
        catch (BadFormedSignatureException ex) {
            throw new GeneracionSelloException(ex, false);
        }
        catch (RemoteException rex) {
            throw new AccesoDatosException(rex, false);
        }
        catch (XMLSecurityException xse) {
            throw new GeneracionSelloException(xse, false);
        }
        catch (FirmaXMLError fxe) {
            throw new GeneracionSelloException(fxe, false);
        }
        catch (IOException iox) {
            throw new GeneracionSelloException(iox, false);
        }
    }
    
    /**
     * Reads the stream to its end into a byte array, taking at most 16384 bytes per read until
     * read returns -1. The stream is not closed here; on an IOException the stack trace is printed
     * and null is returned.
     */
    public static byte[] convert(InputStream is) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384]; // Buffer de 16kb
            // For a 40000-byte stream whose reads fill the buffer, three reads return 16384, 16384
            // and 7232 bytes, and the fourth returns -1.
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
