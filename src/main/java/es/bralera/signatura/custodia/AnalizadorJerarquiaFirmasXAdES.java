package es.bralera.signatura.custodia;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.error.AccesoDatosException;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Analizador de la jerarquía de firmas de un documento XAdES. Los niveles son los de
 * XAdESUtil.getNivelesFirma, que empieza por los últimos firmantes (las firmas que nadie
 * contrafirma): la firma contrafirmada más interna es el nivel 1 y los últimos firmantes el nivel
 * más alto.
 */
public class AnalizadorJerarquiaFirmasXAdES extends AnalizadorJerarquiaFirmas {

	/**
	 * Constructor.
	 * 
	 * @param documento
	 *            Documento XAdES a analizar.
	 * @param jerarquiaFirmas
	 *            Jerarquía de firmas que va a ser usada para verificar el documento.
	 * @throws CustodiaException
	 */
	public AnalizadorJerarquiaFirmasXAdES(DocumentoData documento, JerarquiaFirmasData jerarquiaFirmas)
			throws CustodiaException {
		super(documento, jerarquiaFirmas);
	}

	/**
	 * Valida las firmas XAdES del documento y las verifica nivel a nivel según la jerarquía.
	 */
	public void analizar() {
		try {
			ArrayList<NivelFirmaXAdES> niveles = XAdESUtil.getNivelesFirma(XAdESUtil.validarXAdES(documento.getBytes()));
			boolean completa = true;
			for (int nivel = 1; nivel <= niveles.size(); nivel++) {
				// Levels come last-signers-first, so the index is reversed. With 3 entries, level
				// 1 is niveles.get(2) and level 3 is niveles.get(0).
				NivelFirmaXAdES nivelFirma = niveles.get(niveles.size() - nivel);
				BitLog.debug("AnalizadorJerarquiaFirmasXAdES. Nivel " + nivel + ": firmas " + nivelFirma.getIdFirmaNivel());
				// The verification runs before the && so all levels are checked.
				completa = verificarFirmasNivel(nivelFirma.getFirmas(), nivel) && completa;
			}
			// Unlike the PDF and S/MIME analyzers, an empty list raises no exception. It counts as
			// complete only when getNivelMaximo is 0 or less.
			jerarquiaCompleta = completa && niveles.size() >= jerarquiaFirmas.getNivelMaximo();
		} catch (RemoteException rex) {
			// A RemoteException from these calls is reported as a data-access error.
			throw new AccesoDatosException(rex, false);
		}
	}
}
