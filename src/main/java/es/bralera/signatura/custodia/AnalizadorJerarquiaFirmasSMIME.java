package es.bralera.signatura.custodia;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DocumentoSMIMEException;
import es.bralera.signatura.error.SignedDataVerifyException;
import es.bralera.signatura.utils.BitLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * Analizador de la jerarquía de firmas de un documento S/MIME. Cada nivel es un multipart/signed
 * cuyo contenido es el mensaje del nivel anterior: la firma más interna es el nivel 1 y la
 * exterior, la última añadida, el nivel más alto.
 */
public class AnalizadorJerarquiaFirmasSMIME extends AnalizadorJerarquiaFirmas {

	/**
	 * Indica si se comprueba que las firmas son CAdES-BES.
	 */
	private boolean comprobarCAdESBES;

	/**
	 * Constructor.
	 * 
	 * @param documento
	 *            Documento S/MIME a analizar.
	 * @param jerarquiaFirmas
	 *            Jerarquía de firmas que va a ser usada para verificar el documento.
	 * @param comprobarCAdESBES
	 *            true si cada firma debe llevar el atributo firmado signingCertificate (CAdES-BES).
	 * @throws CustodiaException
	 */
	public AnalizadorJerarquiaFirmasSMIME(DocumentoData documento, JerarquiaFirmasData jerarquiaFirmas,
			boolean comprobarCAdESBES) throws CustodiaException {
		super(documento, jerarquiaFirmas);
		this.comprobarCAdESBES = comprobarCAdESBES;
	}

	/**
	 * Verifica las firmas del mensaje nivel a nivel según la jerarquía.
	 */
	public void analizar() {
		try {
			Session session = Session.getDefaultInstance(System.getProperties(), null);
			MimeMessage mime = new MimeMessage(session, new ByteArrayInputStream(documento.getBytes()));
			// Se desciende desde la firma exterior; cada una se pone delante de las ya encontradas
			ArrayList<SMIMESigned> firmas = new ArrayList<SMIMESigned>();
			// Unwraps from the outside in, reparsing each signed content as a message, until a
			// part is not multipart/signed. For signed(signed(doc)) this gives [inner, outer], so
			// the inner signature is level 1.
			while (mime.isMimeType("multipart/signed")) {
				// A multipart/signed whose content is not a MimeMultipart ends in the
				// ClassCastException handler below.
				SMIMESigned smimeSigned = new SMIMESigned((MimeMultipart) mime.getContent());
				firmas.add(0, smimeSigned);
				mime = new MimeMessage(session, smimeSigned.getContent().getInputStream());
			}
			// A message whose top part is not multipart/signed is rejected.
			if (firmas.size() == 0) {
				throw new DocumentoSMIMEException("El documento no es S/MIME");
			}
			boolean completa = true;
			for (int nivel = 1; nivel <= firmas.size(); nivel++) {
				BitLog.debug("AnalizadorJerarquiaFirmasSMIME. Verificando el nivel " + nivel + " de " + firmas.size());
				// The verification runs before the &&, so every level is checked even after a
				// failure.
				completa = verificarFirmasNivel(firmas.get(nivel - 1), nivel) && completa;
				if (comprobarCAdESBES) {
					AnalizadorJerarquiaFirmasPDF.comprobarCAdESBES(firmas.get(nivel - 1), nivel);
				}
			}
			// Same completeness rule as for PDF: all levels verified and at least getNivelMaximo
			// levels present.
			jerarquiaCompleta = completa && firmas.size() >= jerarquiaFirmas.getNivelMaximo();
		} catch (MessagingException mex) {
			throw new DocumentoSMIMEException(mex);
		} catch (IOException iox) {
			throw new DocumentoSMIMEException(iox);
		} catch (ClassCastException ccex) {
			throw new DocumentoSMIMEException("No se encontro un Multipart donde se esperaba ");
		} catch (CMSException cmx) {
			throw new SignedDataVerifyException(cmx, true);
		} catch (GeneralSecurityException gsx) {
			throw new SignedDataVerifyException(gsx, false);
		}
	}
}
