/*
 * Serves a stored document like the plain document view, but for signed PDFs it first embeds the
 * last signer's timestamp token into the PDF signature. doGet fetches the document; when its type
 * is application/pdf, it finds the signer stamp id via recuperarIdentificadorSello, loads that
 * stamp and passes its encoded bytes with the PDF to anyadirSelloFirmante. That method rewrites
 * the CMS signature in place inside the reserved /Contents gap, so the PDF's length and byte
 * offsets stay unchanged. mandarRespuesta then sends the result or a 404.
 */
package es.bralera.signatura.servlet;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.FirmanteListadoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.data.ViewCustodiaData;
import es.bralera.signatura.ejb.ConsultaAnonima;
import es.bralera.signatura.ejb.ConsultaAnonimaHome;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class ViewDocTimestamped extends HttpServlet {
	
	private static final String CONTENT_TYPE = "text/html; charset=ISO-8859-15";
	
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	public void doGet(final HttpServletRequest request, final HttpServletResponse response)
	throws ServletException, IOException {
		
		String hash = request.getParameter("hash");
		BitLog.debug("Recuperando documento anÃ³nimo con hash " + hash);
		
		response.setContentType(CONTENT_TYPE);
		
		ConsultaAnonima consultaAnonima = null;
		
		try {
			ConsultaAnonimaHome hom = (ConsultaAnonimaHome) BitJsp.getHome("ConsultaAnonima");
			consultaAnonima = hom.create();
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		DocumentoData doc = null;
		
		try {	
			doc = consultaAnonima.consultarDocumentoPorURL(hash);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// no existe
		}
		
		String nombre = null;
		String tipo = null;
		byte[] bytes = null;
		
		if (doc != null) {
			nombre = doc.getNombre();
			String tipDoc = doc.getClase();
			if (tipDoc.equals(DocumentoData.PDF_FIRMADO)) {
				tipo = "application/pdf";
			}
			else if (tipDoc.equals(DocumentoData.SIN_FIRMAR)) {
				tipo = "application/data";
			}
			else if (tipDoc.equals(DocumentoData.SMIME)) {
				tipo = "application/smime";
			}
			else if (tipDoc.equals(DocumentoData.XADES)) {
				tipo = "application/xades";
			}
			bytes = doc.getBytes();
			
			// Only PDFs get stamped; the test uses the derived MIME type, so it holds exactly when
			// the class matched PDF_FIRMADO.
			if("application/pdf".equals(tipo)) {
				BitLog.debug("AÃ±adiendo sello de tiempo de firmante al PDF" + hash);
				SelloData sel = null;
				
				try {
					int idSelloUltimoFirmante = recuperarIdentificadorSello(consultaAnonima, hash);
					// The id is passed as text; when no matching stamp was found it is -1, giving
					// "-1".
					sel = consultaAnonima.consultarSelloPorId(hash, ""+idSelloUltimoFirmante);
					BitLog.debug("id sello: "+idSelloUltimoFirmante);
                }
                catch (Exception ex) {
                	ex.printStackTrace();
                }

				byte[] bytesSello = null;
				if (sel != null) {
                	bytesSello = sel.getEncoded();
                }

				try {
					// If this throws, the assignment does not happen and bytes still hold the PDF
					// as fetched, so the unstamped document is served.
					bytes = anyadirSelloFirmante(new ByteArrayInputStream(bytes), bytesSello);
				} catch (Exception e) {
					// Si no se ha podido poner el sello, tiramos con el original
				}
			}
		}
		
		mandarRespuesta(response, nombre, tipo, bytes);
	}
	
	
	/**
	 * Returns a copy of the PDF whose selected signature's CMS carries bytesSello as a
	 * signatureTimeStampToken unsigned attribute. It parses that signature's /Contents, rebuilds
	 * the signer, re-encodes the CMS and overwrites the hex string in place, throwing if the new
	 * CMS does not fit.
	 */
	private static byte[] anyadirSelloFirmante(final InputStream pdfInputStream, final byte[] bytesSello) throws Exception {
    	
    	ByteArrayOutputStream outBos = new ByteArrayOutputStream();
    	
    	PdfReader pdfReader = null;
    	
        try {
                byte[] original = IOUtils.toByteArray(pdfInputStream);
                pdfReader = new PdfReader(original);
                
                // Recuperamos el sobre pkcs7 de la ultima firma o unica firma del documento
                AcroFields acroFields = pdfReader.getAcroFields();

				ArrayList signatureNames = acroFields.getSignatureNames();
				// coge la ultima firma (o la unica) tras ordenar los nombres
				Collections.sort(signatureNames);
				String sigName = (String) signatureNames.get(signatureNames.size() - 1);
			    
				// Obtenemos el diccionario de la firma para ese firmante
				PdfDictionary signersDictionary = acroFields.getSignatureDictionary(sigName);
			    
				// obtenemos el contenido pkcs7 de la firma
				PdfString contents = (PdfString) signersDictionary.get(PdfName.CONTENTS);
				CMSSignedData signedData = null;
                try {
                    // A PDF signature's /Contents holds the DER-encoded CMS SignedData, read here
                    // from the PdfString bytes.
                    signedData = new CMSSignedData(contents.getBytes());
                }
                catch (CMSException e) {
                    e.printStackTrace();
                    throw e;
                }
                //Ahora recuperamos el signer info para sustituirle los atributes
				Collection signers = signedData.getSignerInfos().getSigners();

				// Only the first signer of the CMS is used; the steps below replace the whole
				// signer store with this one signer.
				SignerInformation signerInfo = (SignerInformation) signers.iterator().next();
                
				//Leemos el sello en formato DER
				ASN1InputStream asn1InputStream = new ASN1InputStream(bytesSello);
				DERObject tstDER = null;
				try {
	                tstDER = asn1InputStream.readObject();
                }
                catch (IOException e1) {
                	e1.printStackTrace();
	                throw e1;
                }
				//Construimos un attributo (signatureTimeStampToken) con el nuevo sello para añadirlo a los atributos no firmados del firmante
				DERSet ds = new DERSet(tstDER);
				Attribute attribute = new Attribute(
				                                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				                                    ds);
				DEREncodableVector dv = new DEREncodableVector();
				dv.add(attribute);
				AttributeTable at = new AttributeTable(dv);
								
				//Sustituimos los valores del firmante
				signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, at);
				signers.clear();
				signers.add(signerInfo);
				
				SignerInformationStore sis = new SignerInformationStore(signers);
				// replaceSigners returns a new CMSSignedData; reassigning it lets getEncoded below
				// see the updated signer.
				signedData = CMSSignedData.replaceSigners(signedData, sis);
				
				//Actualizamos los datos del firmante con la información del nuevo timestamp,
				//escribiendolos en el hueco reservado de /Contents sin reescribir el resto del PDF
				byte[] firma = signedData.getEncoded();
				PdfArray byteRange = (PdfArray) PdfReader.getPdfObject(signersDictionary.get(PdfName.BYTERANGE));
				// ByteRange is [start1, len1, start2, len2]; the first range ends at the '<'
				// opening the /Contents hex string, and start2 is just after its '>'. Adding and
				// subtracting one gives the hex digits between them, e.g. [0, 1000, 9194, 500]
				// yields inicio 1001 and fin 9193, room for 8192 digits.
				int inicio = byteRange.getAsNumber(1).intValue() + 1;
				int fin = byteRange.getAsNumber(2).intValue() - 1;
				// Each CMS byte becomes two hex digits, so with 8192 digits a CMS of up to 4096
				// bytes fits; a larger one could not be written without shifting offsets.
				if (firma.length * 2 > fin - inicio) {
					throw new IOException("La firma no cabe en el espacio reservado");
				}
				// Working on a copy of the original bytes keeps every offset, and thus the signed
				// byte ranges, untouched; only the hex gap changes.
				byte[] resultado = original.clone();
				// Padding the whole gap with '0' first clears the old signature wherever the new
				// encoding is shorter.
				for (int i = inicio; i < fin; i++) {
					resultado[i] = (byte) '0';
				}
				for (int i = 0; i < firma.length; i++) {
					// High nibble first, then low nibble, lowercase via Character.forDigit, e.g.
					// byte 0x3A is written as '3' then 'a'.
					resultado[inicio + 2 * i] = (byte) Character.forDigit((firma[i] >> 4) & 0xF, 16);
					resultado[inicio + 2 * i + 1] = (byte) Character.forDigit(firma[i] & 0xF, 16);
				}
				outBos.write(resultado);
        }
        catch (IOException e) {
        	e.printStackTrace();
            throw e;
        }
        finally {
                pdfReader.close();
        }
        
        return outBos.toByteArray();
	}
	
	/**
	 * For each level of signers it takes the last FirmanteData of that level and scans all stamps
	 * for a FIRMANTE stamp of that signer. Each match overwrites the result, so the id from the
	 * last level and row that matched wins, or -1 if none did.
	 */
	private int recuperarIdentificadorSello(final ConsultaAnonima consultaAnonima, final String hash) throws RemoteException {
		ViewCustodiaData vcd = consultaAnonima.consultarCustodiaPorHash(hash);

		int idSelloUltimoFirmante = -1;
		FirmanteListadoData[] fims = vcd.getFirmantes();
		SelloListadoData sellos = vcd.getSellos();
		for(int n=0; n<fims.length; n++) {
			FirmanteListadoData firmantesNivel = fims[n];
			Iterator iterF = firmantesNivel.getCollection().iterator();
			FirmanteData fir = null;
            while (iterF.hasNext()) {
                fir = (FirmanteData) iterF.next();
            }	
			for(int i=0;i<sellos.getNumeroFilas();i++){
				SelloData sello = (SelloData)sellos.getData(i);
				if(sello.getIdFirmante()==fir.getId() && sello.getTipo().equals("FIRMANTE")) {
					idSelloUltimoFirmante = sello.getId();
				}
			}
		}
		
		return idSelloUltimoFirmante;
	}
	
	private void mandarRespuesta(final HttpServletResponse response, final String nombre, final String tipo, final byte[] bytes) {
		try {
			OutputStream os = response.getOutputStream();
			
			BitLog
			.debug("Recuperando documento anÃ³nimo nombre:" + nombre + " tipo:" + tipo
			+ " bytes:" + (bytes != null));
			// A stamped PDF reaches here with the rewritten bytes; Content-Length comes from
			// available(), which equals the array length since nothing was read yet.
			if (nombre != null && tipo != null && bytes != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				response.setHeader("Content-Disposition", "inline;filename=" + nombre);
				response.setContentType(tipo);
				response.setContentLength(bis.available());
				byte[] buf = new byte[1024];
				for (int numRead = bis.read(buf); numRead > 0; numRead = bis.read(buf)) {
					os.write(buf, 0, numRead);
					os.flush();
				}
			}
			else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No se pudo obtener un documento con ese cÃ³digo");
				os.flush();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	} 
	
	/**
	 * Método main para pruebas, solo tiene que llamarse en el lugar main con todos los parámetros 
	 * en lugar de hacer la petición por Servlet
	 * @param args  args[0] ruta PDF sin timestamp de firma
	 * 				  args[1] ruta del timeStamp tok
	 * 				  args[2] ruta del PDF con timestamp de firma
         */
	public static void main (String[] args) {
		InputStream pdfIs = null;
		InputStream timestampIs = null;
		ByteArrayOutputStream bos = null;
		byte[] out = null;
		FileOutputStream fos = null;
		try {
			pdfIs = new FileInputStream(args[0]);
			timestampIs = new FileInputStream(args[1]);
			
			 bos = new ByteArrayOutputStream();
			// The token file is read whole into memory in 10 KiB chunks, since
			// anyadirSelloFirmante takes the token as a byte array while the PDF is passed as a
			// stream.
			int buff = 10*1024;
			byte[] buf = new byte[buff];
			int read=-1;
			while((read = timestampIs.read(buf))!=-1){
				bos.write(buf, 0, read);
			}
			out = anyadirSelloFirmante(pdfIs, bos.toByteArray());
			fos = new FileOutputStream(args[2]);
			fos.write(out);
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			try {
				pdfIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				timestampIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
