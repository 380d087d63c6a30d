package es.bralera.signatura.custodia;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.dao.PeticionDAO;
import es.bralera.signatura.data.CampoData;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.FirmaListadoData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.ResultadoFirmaData;
import es.bralera.signatura.data.ResultadoFirmaListadoData;
import es.bralera.signatura.data.ResultadoReglaData;
import es.bralera.signatura.data.ResultadoReglaListadoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.data.ValidacionHistoricoData;
import es.bralera.signatura.error.AccesoDatosException;
import es.bralera.signatura.error.CertificadoNoValidoException;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.FirmaVerifyException;
import es.bralera.signatura.error.JerarquiaFirmasNoValidaException;
import es.bralera.signatura.error.SignedDataVerifyException;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;
import es.mityc.firmaJava.libreria.xades.ResultadoValidacion;

import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Clase que define un analizador de la jerarquía de firmas de un documento.
 * <p>
 * Según la definición de la jerárquia, analizará el documento y los certificados de las firmas
 * para verificar si cumple la jerarquía.
 *
 */
public abstract class AnalizadorJerarquiaFirmas {

	/**
	 * Constructor. Recibe el documento a analizar y la deeficion de la jerarquía de las firmas de su
	 * contenido.
	 * 
	 * @param documento
	 *            Documento a analizar.
	 * @param jerarquiaFirmas
	 *            Jerarquía de firmas que va a ser usada para verificar el documento.
	 * @throws CustodiaException
	 */
	public AnalizadorJerarquiaFirmas(DocumentoData documento, JerarquiaFirmasData jerarquiaFirmas)
			throws CustodiaException {
		this.documento = documento;
		// One result slot per signature level of the document, filled later by level number minus
		// one.
		resultadoFirmas = new ResultadoFirmaListadoData[documento.getNivelFirma()];
		this.jerarquiaFirmas = jerarquiaFirmas;
		try {
			// The digest algorithm is read once from configuration; it is used both for the
			// request lookup and for the digest stored on each matched rule.
			algoritmo = ConfigDAO.getValue(ConfigDAO.ALGORITMO_HASH);
		} catch (RemoteException rex) {
			throw new AccesoDatosException(rex, false);
		}
	}

	/**
	 * Documento a analizar.
	 */
	protected DocumentoData documento = null;

	/**
	 * Resultados de los analisis de las firmas.
	 */
	protected ResultadoFirmaListadoData[] resultadoFirmas = null;

	/**
	 * Jerarquía de firmas que va a ser verificado.
	 */
	protected JerarquiaFirmasData jerarquiaFirmas;

	/**
	 * Indica si la jerarquía del documento verifica la jerarquía de firmas definida.
	 */
	protected boolean jerarquiaCompleta = false;

	/**
	 * Algoritmo de digest que se va a usar.
	 */
	protected String algoritmo = null;

	/**
	 * Método de análisis que debe ser implementado por las subclases.
	 */
	public abstract void analizar();

	/**
	 * Indica si se ha satisfecho todos los niveles de la jerarquía de firmas.
	 * 
	 * @return true si se ha verificado todos los niveles de la jerarquía de firmas.
	 */
	public boolean isJerarquiaCompleta() {
		return jerarquiaCompleta;
	}

	/**
	 * Metodo que retorna los resultados de verificar el documento de acuerdo a la jerarquía de
	 * firmas definida para el documento.
	 * 
	 * @return Resultados de las firmas analizadas.
	 */
	public ResultadoFirmaListadoData[] getResultadosFirma() {
		return resultadoFirmas;
	}

	/**
	 * Método que verifica las firmas inlcuidas en un objeto CMSSignedData y verifica frente a los
	 * certificados que va a usar en cada caso todas los datos que indica el nivelFirma.
	 * 
	 * @param signerInformationStore
	 *            Objeto que contiene la información de las firmas.
	 * @param certs
	 *            Certificados de las firmas.
	 * @param nivel
	 *            Nivel de firmas que se va a verificar.
	 * @return true si el no1mero de firmas es igual o superior al definido para el nivel.
	 * @throws SignedDataVerifyException
	 * @throws RemoteException
	 */
	private boolean verificarSigners(SignerInformationStore signerInformationStore, CertStore certs, int nivel,
			boolean verifySignature) throws CustodiaException, RemoteException {
		// Atributos que se analizan
		SignerInformationStore signers = signerInformationStore;
		ArrayList listResultadosValidacion = null;
		// Para ir controlando las firmas existentes para verificar
		int ifirma = 0;
		FirmaListadoData firmasVerificar = null;
		FirmaData firma = null;
		ResultadoFirmaData resultadoFirma = null;
		// The result list for this level is replaced at the start, so calling this again for the
		// same level discards earlier results; nivel is 1-based and must not exceed the document's
		// signature level given to the constructor, or the array index fails.
		resultadoFirmas[nivel - 1] = new ResultadoFirmaListadoData();
		try {
			Iterator it = signers.getSigners().iterator();
			// se recuperan las firmas que se van a verificar
			firmasVerificar = jerarquiaFirmas.getFirmas(nivel);
			BitLog.debug("AnalizadorJerarquiaFirmas. Se construye la estructura para verificar " + firmasVerificar.getNumeroFilas()
					+ " firmas del nivel " + nivel);
			// Si no se han definido reglas para ninguna firma
			if (firmasVerificar.getNumeroFilas() == 0) {
				// When no rules are defined, one failing result is still recorded per signer, with
				// orden starting at 1, so the caller can show each signature as not compliant
				// after the exception.
				for (int i = 0; i < signers.getSigners().size(); i++) {
					firma = new FirmaData();
					firma.setNivel(nivel);
					firma.setOrden(i + 1);
					ResultadoFirmaData rfi = new ResultadoFirmaData();
					rfi.setFirma(firma);
					rfi.setCumple(false);
					resultadoFirmas[nivel - 1].pushData(rfi);
				}
				throw new JerarquiaFirmasNoValidaException("No hay definidas firmas para el nivel " + nivel
						+ " en la definición de la jerarquia de firmas");
			}
			// La jerarquia puede exigir mas firmantes que los que tiene en su nivel
			// pero nunca menos porque todos los firmantes deben cumplir con alguna de las reglas de
			// la jerarquia
			// Si el ultimo firmante analizado cumple ya una regla no podria seguir siendo válido
			// para otra que sea parecida.
			// Es posible que los firmantes no estén ordenados pero para que se activen las reglas
			// en el orden de los firmantes del documento almacenaremos los id de las firmas
			// analizadasL
			// En caso de que tengan el mismo certificado podria casar con las condiciones de dos
			// firmas.
			ArrayList listFirmasUsadas = new ArrayList();
			BitLog.debug("AnalizadorJerarquiaFirmas. Se procede a comprobar que los firmantes de este nivel cumplen las reglas y los certificados son validos");
			while (it.hasNext()) {
				resultadoFirma = new ResultadoFirmaData();
				SignerInformation signer = (SignerInformation) it.next();
				// The first element of the chain is taken as the signing certificate; an empty
				// chain fails here with an IndexOutOfBoundsException.
				ArrayList cadenaCertificacion = UtilCustodia.obtenerCadenaCertificacion(certs, signer.getSID());
				X509Certificate certFirma = (X509Certificate) cadenaCertificacion.get(0);
				// Se valida la cadena de certificación del certificado de firma
				CertificadoX509 certificadoFirma = new CertificadoX509(certFirma);
				// With historical-validation data set, the chain is validated against the request
				// found by the signature digest, the certificate and the document id, instead of
				// being validated at the current time.
				if (vhd != null) {
					PeticionDAO peticionDAO = PeticionDAO.getDAO();
					byte[] digestSignatura = UtilCustodia.getDigestSignature(signer, algoritmo);
					// The request returned here is dereferenced right away, so a lookup that finds
					// no request ends in a NullPointerException instead of a CustodiaException.
					PeticionData peticionData = peticionDAO.getPeticionDigestSignaturaCertificado(digestSignatura,
							certFirma, vhd.getIdDocumento());
					BitLog.debug("AnalizadorJerarquiaFirmas. Validación historica. Recuperando petición: " + peticionData.getId() + " para el digest: " + Base64.toBase64(digestSignatura));
					listResultadosValidacion = UtilCustodia.validarCertificados(cadenaCertificacion, peticionData.getId());
				} else {
					BitLog.debug("AnalizadorJerarquiaFirmas. Se procede a validar la cadena de certificacion de este firmante:" + certificadoFirma.getSubjectName());
					listResultadosValidacion = UtilCustodia.validarCertificados(cadenaCertificacion);
				}
				// Se comprueban los resultados de la validación
				boolean certificadoValido = false;
				BitLog.debug("AnalizadorJerarquiaFirmas.Se procede a comprobar el resultado de validacion de la cadena de certificacion.");
				// Any certificate in the chain that is invalid, or that could not be validated at
				// all, aborts the whole level with CertificadoNoValidoException; the loop never
				// skips a certificate.
				for (int i = 0; i < listResultadosValidacion.size(); i++) {
					String causa = "";
					ResultadoValidacionCertificado resultadoValidacion = (ResultadoValidacionCertificado) listResultadosValidacion
							.get(i);
					if (resultadoValidacion.getValidado()) {
						certificadoValido = resultadoValidacion.getValido();
						if (!certificadoValido) {
							causa = ResultadoValidacionCertificado.getMensajeCausa(resultadoValidacion.getCausaNoValido());
							BitLog.debug("AnalizadorJerarquiaFirmas. El certificado " + i+ " no es valido por:" + causa);
						} else {
							BitLog.debug("AnalizadorJerarquiaFirmas. El certificado " + i+ " es valido");
						}
					} else {
						BitLog.debug("AnalizadorJerarquiaFirmas. El certificado " + i + " no se ha podido validar");
						ArrayList listCausas = resultadoValidacion.getListaCausasNoValidado();
						for (int j = 0; j < listCausas.size(); j++) {
							// The separator appended here is the literal "/n " and not a newline,
							// so several causes end up on one line.
							causa = causa
									+ ResultadoValidacionCertificado.getMensajeCausa((Throwable) listCausas.get(j))
									+ "/n ";
						}
						BitLog.debug("AnalizadorJerarquiaFirmas. Las causas son:" + causa);
						certificadoValido = false;
					}
					if (!certificadoValido) {
						throw new CertificadoNoValidoException("El certificado "
								+ certFirma.getSubjectDN().toString() + " no es valido o no se ha podido validar: "
								+ causa);
					}
				}
				// ahora vamos a comprobar que este firmante cumple alguna de las reglas
				// de la jerarquia de este nivel.
				boolean certificadoAsociado = false;
				ifirma = 0;
				FirmaData firmaCandidata = null;
				BitLog.debug("AnalizadorJerarquiaFirmas. Se procede a comprobar que el firmante cumple las reglas de la jerarquia para su nivel ");
				// Rules are tried in their definition order and the first unclaimed rule whose
				// fields match wins; a signer that matches two rules always takes the earlier one,
				// which can leave a later signer with nothing to match.
				while ((ifirma < firmasVerificar.getNumeroFilas()) && !certificadoAsociado) {
					firmaCandidata = (FirmaData) firmasVerificar.getData(ifirma);
					resultadoFirma = new ResultadoFirmaData();
					resultadoFirma.setResultadosValidacion(listResultadosValidacion);
					// Mientras no se verifiquen las reglas definidas para la firma la deberemos saltar
					BitLog.debug("AnalizadorJerarquiaFirmas. Comprobando reglas");
					// A rule already claimed by an earlier signer of this level is skipped, so two
					// signers can never satisfy the same defined signature, even when they carry
					// the same certificate and both would match its fields.
					if (!listFirmasUsadas.contains(new Integer(firmaCandidata.getId()))) {
						if (asociarFirmaAResultado(certificadoFirma, firmaCandidata, resultadoFirma)) {
							listFirmasUsadas.add(new Integer(firmaCandidata.getId()));
							certificadoAsociado = true;
						}
						// Every rule that was tried gets a result, matched or not;
						// addResultadoFirma replaces an earlier result for the same FirmaData, so
						// a rule tried by several signers keeps only the latest attempt.
						addResultadoFirma(resultadoFirmas[nivel - 1], resultadoFirma);
					}
					ifirma++;
				} // el while
				// Si no se ha encontrado ninguna firma emparejado con este
				// certificado
				if (!certificadoAsociado) {
					throw new JerarquiaFirmasNoValidaException(
									" No ha sido posible asociar el certificado "
											+ certFirma.getSubjectDN().getName()
											+ " a ninguna firma definida para el nivel "
											+ nivel
											+ ". Las reglas definidas para los cerficiados del nivel no se cumplen para el certificado enocntrado en el documento ");
				}
				// The level is matched against the rules before the signature itself is checked,
				// so a signer whose certificate fails the rules is reported as a hierarchy error
				// even when the signature is cryptographically broken.
				if (verifySignature) {
					resultadoFirma.setCumple(signer.verify(certFirma, "BC"));
					BitLog.debug("AnalizadorJerarquiaFirmas. La firma verifica:" + resultadoFirma.isCumple());
				} else {
					resultadoFirma.setCumple(true);
				}
				// The digest is stored on the matched rule before the verification result is
				// checked, so a rule whose signature then fails to verify still keeps this digest.
				firmaCandidata.setDigest(UtilCustodia.getDigestSignature(signer, algoritmo));
				if (!resultadoFirma.isCumple()) {
					throw new FirmaVerifyException("No se verifica la firma del nivel "
							+ nivel + " y  orden " + firmaCandidata.getOrden());
				} else {
					// si se verifica, se recuperan los sellos de tiempo de esa firma
					// (necesitamos su datos)
					firmaCandidata.setSellos(new SelloListadoData());
					BitLog.debug("AnalizadorJerarquiaFirmas. Vamos a comprobar si el firmante tiene sellos de tiempo");
					SelloListadoData sellos = UnidadSellado.recuperarSellosFirmanteSigner(signer,algoritmo);
					if (sellos.getNumeroFilas() != 0) {
						BitLog.debug("AnalizadorJerarquiaFirmas. Tiene " + sellos.getNumeroFilas() + " sellos");
						// Este certificado tiene sellos de tiempo
						for (int is = 0; is < sellos.getNumeroFilas(); is++) {
							SelloData sello = (SelloData) sellos.getData(is);
							BitLog.debug("AnalizadorJerarquiaFirmas. Procediendo a verificar el sello de la firma:" + firmaCandidata.getSubjectNameCertificado());
							// Mirara si es valido
							UnidadSellado.verificarSello(sello, firmaCandidata.getSubjectNameCertificado());
							BitLog.debug("Verificado con exito");
							// y si verifica se añade al listado
							firmaCandidata.getSellos().pushData(sello);
						}
					} else {
						BitLog.debug("AnalizadorJerarquiaFirmas. No tiene sellos de tiempo de firmante");
						// este certificado no tiene sellos pero pueden ser obligatorios
						if (firmaCandidata.isSelloObligatorio()) {
							BitLog.debug("AnalizadorJerarquiaFirmas.Ojo. Era obligtorio que los tuviera. Fin de proceso");
							throw new FirmaVerifyException("No se encuentra el sello de tiempo obligatorio de la firma del nivel "
											+ nivel + " y  orden "+ firmaCandidata.getOrden());
						}
					}
				}// del else else
			} // while del signer
			// Si no hay suficientes firmantes para el nivel (falta alguna firma, y no sobran)
			// por lo que puede ser invalida
			return (signers.getSigners().size() >= firmasVerificar.getNumeroFilas());
		} catch (BitException bex) {
			throw new SignedDataVerifyException(bex, false);
		} catch (CertStoreException cex) {
			throw new SignedDataVerifyException(cex, true);
		} catch (CertificateNotYetValidException cnyvx) {
			throw new SignedDataVerifyException(cnyvx, true);
		} catch (CertificateExpiredException ceex) {
			throw new SignedDataVerifyException(ceex, true);
		} catch (CMSException cmx) {
			throw new SignedDataVerifyException(cmx, true);
		} catch (NoSuchProviderException nsux) {
			throw new SignedDataVerifyException(nsux, false);
		} catch (NoSuchAlgorithmException nsalx) {
			throw new SignedDataVerifyException(nsalx, false);
		}
	} // end verificar signers

	/**
	 * Método que añade un resultado para una firma. Si ya existe un resultado para la misma firma
	 * lo sustituye por el nuevo; si no, lo añade.
	 */
	private void addResultadoFirma(ResultadoFirmaListadoData listResultadoFirma, ResultadoFirmaData resultadoFirma) {
		// Matching relies on FirmaData.equals; on a match the old entry is removed and the new one
		// is appended at the end, so the list order can change.
		boolean enc = false;
		for (int i = 0; i < listResultadoFirma.getNumeroFilas() && !enc; i++) {
			ResultadoFirmaData rfi = (ResultadoFirmaData) listResultadoFirma.getData(i);
			if (rfi.getFirma().equals(resultadoFirma.getFirma())) {
				listResultadoFirma.getCollection().remove(rfi);
				listResultadoFirma.getCollection().add(resultadoFirma);
				enc = true;
			}
		}
		if (!enc) {
			listResultadoFirma.pushData(resultadoFirma);
		}
	}

	/**
	 * Método que verifica si un certificado de firma cumple las reglas de una firma definida y
	 * almacena los resultados en un objeto resultadoFirma.
	 * 
	 * @param certificadoX509
	 * 
	 * @return boolean
	 * @throws CustodiaException
	 */
	protected boolean asociarFirmaAResultado(CertificadoX509 certificadoX509, FirmaData firma,
			ResultadoFirmaData resultadoFirma) throws CustodiaException {
		// The returned map links each rule field to its rule results; a field is satisfied when at
		// least one of its results holds, and the signature is satisfied only when every field is.
		// An empty map therefore counts as satisfied.
		HashMap mapaCampos = certificadoX509.verificarReglasFirma(firma);
		ArrayList listResultadosRegla = new ArrayList();
		boolean cumpleCampos = true; // al principio todo lo cumple
		BitLog.debug("Vamos a comprobar que cumple con los campos");
		// se verifica si se cumplen las reglas de este campo

		Iterator itKeys = mapaCampos.keySet().iterator();
		while (itKeys.hasNext()) {
			CampoData campo = (CampoData) itKeys.next();
			// Para cada campo del cual se cumple la regla se almacenará su
			// cláusula en
			// el resultado de regla
			ResultadoReglaListadoData resultadoReglas = (ResultadoReglaListadoData) mapaCampos
					.get(campo);
			boolean cumpleCampo = false;
			for (int i = 0; i < resultadoReglas.getNumeroFilas(); i++) {
				ResultadoReglaData resultadoRegla = (ResultadoReglaData) resultadoReglas.getData(i);
				listResultadosRegla.add(resultadoRegla);
				cumpleCampo = cumpleCampo || resultadoRegla.isCumple();
			}
			// For example, fields A(false, true) and B(false) give A = true and B = false, so the
			// signature does not match.
			cumpleCampos = cumpleCampos && cumpleCampo;

		}
		// All rule results are attached, including those that failed, so the caller can report why
		// a rule was not met.
		for (int i = 0; i < listResultadosRegla.size(); i++)
			{
			resultadoFirma.addResultadoRegla((ResultadoReglaData) listResultadosRegla.get(i));
			}
		if (cumpleCampos) {
			BitLog.debug("La firma " + certificadoX509.getSubjectName() + " cumple con los campos definidos");
			// Cumple los campos. Se registra en la definicion de la firma
			firma.setSubjectNameCertificado(certificadoX509.getSubjectName());
			firma.setNumeroSerieCertificado(certificadoX509.getSerialNumber());
		}
		// The rule is attached to the result even when it does not match, so addResultadoFirma can
		// replace the result by rule.
		resultadoFirma.setFirma(firma);
		return cumpleCampos;
	}

	/**
	 * Método que verifica las firmas inlcuidas en un objeto CMSSignedData y verifica frente a los
	 * certificados que va a usar en cada caso todas los datos que indica el nivelFirma.
	 * 
	 * @param cmsSignedData
	 *            Objeto que contiene las firmas.
	 * @param nivel
	 *            Nivel de firmas que se va a verificar.
	 * @return true si el numero de firmas es igual o superior al definido para el nivel.
	 * @throws SignedDataVerifyException
	 */
	protected boolean verificarFirmasNivel(CMSSignedData cmsSignedData, int nivel)
			throws CustodiaException {
		try {
			// The "Collection" store holds the certificates and CRLs embedded in the CMS
			// structure; certificate chains for the signers are built from it.
			CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signerInformationStore = cmsSignedData.getSignerInfos();
			// Signatures in a complete CMSSignedData are always verified cryptographically.
			return verificarSigners(signerInformationStore, certs, nivel, true);
		} catch (CMSException cmx) {
			throw new SignedDataVerifyException(cmx, true);
		} catch (NoSuchProviderException nsux) {
			throw new SignedDataVerifyException(nsux, false);
		} catch (NoSuchAlgorithmException nsalx) {
			throw new SignedDataVerifyException(nsalx, false);
		} catch (RemoteException rex) {
			throw new AccesoDatosException(rex, false);
		}
	}

	/**
	 * Método que verifica las firmas inlcuidas en un objeto CMSSignedDataParser y verifica frente a
	 * los certificados que va a usar en cada caso todas los datos que indica el nivelFirma.
	 * 
	 * @param cmsSignedDataParser
	 *            Objeto que contiene las firmas.
	 * @param nivel
	 *            Nivel de firmas que se va a verificar.
	 * @return true si el numero de firmas es igual o superior al definido para el nivel.
	 * @throws SignedDataVerifyException
	 */
	protected boolean verificarFirmasNivel(CMSSignedDataParser cmsSignedDataParser, int nivel)
			throws CustodiaException {
		try {
			CertStore certs = cmsSignedDataParser.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signerInformationStore = cmsSignedDataParser.getSignerInfos();
			// Same path for streamed CMS data; the signatures are verified too.
			return verificarSigners(signerInformationStore, certs, nivel, true);
		} catch (CMSException cmx) {
			throw new SignedDataVerifyException(cmx, true);
		} catch (NoSuchProviderException nsux) {
			throw new SignedDataVerifyException(nsux, false);
		} catch (NoSuchAlgorithmException nsalx) {
			throw new SignedDataVerifyException(nsalx, false);
		} catch (RemoteException rex) {
			throw new AccesoDatosException(rex, false);
		}
	}
	
	/**
	 * Método que comprueba si el documento XAdES cumple la jerarquía definida para el documento. Por
	 * cada nivel verifica todas las firmas requeridas por el nivel.
	 * 
	 * @param firmas
	 *            Objetos que contienen las firmas.
	 * @return true si el número de firmas es igual o superior al definido para el nivel.
	 * @throws SignedDataVerifyException
	 */
	protected boolean verificarFirmasNivel(ArrayList<ResultadoValidacion> firmas, int nivel) throws CustodiaException, RemoteException {
		
		ArrayList<ResultadoValidacionCertificado> listResultadosValidacion = null;
		// Firmas definidas en la jerarquía para este nivel
		FirmaListadoData firmasVerificar = null;
		FirmaData firma = null;
		ResultadoFirmaData resultadoFirma = null;
		// Results for the level are reset here too; nivel starts at 1, so level 1 is stored in
		// slot 0.
		resultadoFirmas[nivel - 1] = new ResultadoFirmaListadoData();
		
		try {
			// Se recuperan las firmas que se van a verificar
			firmasVerificar = jerarquiaFirmas.getFirmas(nivel);
			// Si no se han definido reglas para ninguna firma
			if (firmasVerificar.getNumeroFilas() == 0) {
				// One failing result per XAdES signature is left behind before the exception, with
				// orden numbered from 1 in list order.
				for (int i = 0; i < firmas.size(); i++) {
					firma = new FirmaData();
					firma.setNivel(nivel);
					firma.setOrden(i + 1);
					ResultadoFirmaData rfi = new ResultadoFirmaData();
					rfi.setFirma(firma);
					rfi.setCumple(false);
					resultadoFirmas[nivel - 1].pushData(rfi);
				}
				BitLog.debug("AnalizadorJerarquiaFirmas. No hay definidas firmas para el nivel " + nivel+ " en la definición de la jerarquia de firmas");
				throw new JerarquiaFirmasNoValidaException("No hay definidas firmas para el nivel " + nivel+ " en la definición de la jerarquia de firmas");
			}
			// La jerarquía puede exigir mas firmantes que los que tiene en su nivel pero nunca menos
			// porque todos los firmantes deben cumplir con alguna de las reglas de la jerarquia.
			// Si el último firmante analizado cumple ya una regla no podria seguir siendo válido
			// para otra que sea parecida.
			// Es posible que los firmantes no estén ordenados pero para que se activen las reglas
			// en el orden de los firmantes del documento almacenaremos los id de las firmas
			// analizadas.
			// En caso de que tengan el mismo certificado podría casar con las condiciones de dos
			// firmas.
			List<Integer> listFirmasUsadas = new ArrayList<Integer>();
			BitLog.debug("AnalizadorJerarquiaFirmas. Inicio para verificar " + firmas.size() + " firmas del nivel " + nivel);
			for (ResultadoValidacion resultVal : firmas) {
				resultadoFirma = new ResultadoFirmaData();

				String valorFirma = XAdESUtil.getValorFirma(resultVal);
				// A signature with no recoverable signature value cannot be digested or looked up,
				// so the level is rejected.
				if (valorFirma == null) {
					throw new JerarquiaFirmasNoValidaException(
							"AnalizadorJerarquiaFirmas. No es posible encontrar la firma en el nodo "
									+ resultVal.getDatosFirma().getSigValueId());
				}
				// The certificate path is copied into a list whose first entry is treated as the
				// signing certificate.
				ArrayList cadenaCertificacion = new ArrayList(resultVal.getDatosFirma().getCadenaFirma().getCertificates());
				X509Certificate certFirma = (X509Certificate) cadenaCertificacion.get(0);
				// Se valida la cadena de certificación del certificado de firma
				CertificadoX509 certificadoFirma = new CertificadoX509(certFirma);
				BitLog.debug("AnalizadorJerarquiaFirmas. Analizando la cadena de certificacion del certificado de firma:" + certificadoFirma.getSubjectName());

				// Historical mode: the digest is taken over the XAdES signature value text, not
				// over a CMS signer, and then used to look up the matching request.
				if (vhd != null) {
					PeticionDAO peticionDAO = PeticionDAO.getDAO();
					byte[] digestSignatura = UtilCustodia.getDigestSignature(valorFirma, algoritmo);
					PeticionData peticionData = peticionDAO.getPeticionDigestSignaturaCertificado(digestSignatura,
							certFirma, vhd.getIdDocumento());
					BitLog.debug("AnalizadorJerarquiaFirmas. Recuperando petición: " + peticionData.getId() + " para el digest: " + Base64.toBase64(digestSignatura));
					listResultadosValidacion = UtilCustodia.validarCertificados(cadenaCertificacion, peticionData.getId());
				} else {
					listResultadosValidacion = UtilCustodia.validarCertificados(cadenaCertificacion);
				}

				// Se comprueban los resultados de la validación
				boolean certificadoValido = false;
				BitLog.debug("AnalizadorJerarquiaFirmas. Inicio para comprobar el resultado de validar la cadena de certificacion");
				// Recorremos los certificados de esta cadena de certificacion
				for (ResultadoValidacionCertificado resultadoValidacion : listResultadosValidacion) {
					String causa = "";
					String subjectNameCertificado = resultadoValidacion.getSubjectName();

					if (resultadoValidacion.getValidado()) { // podemos validar este certificado
						// vemos porque validador es valido o quien no lo ha sido
						certificadoValido = resultadoValidacion.getValido();
						BitLog.debug("AnalizadorJerarquiaFirmas. El certificado " + subjectNameCertificado + " se ha podido validar. Veamos si es valido o no");
						if (!certificadoValido) {
							causa = ResultadoValidacionCertificado.getMensajeCausa(resultadoValidacion.getCausaNoValido());
							BitLog.debug("AnalizadorJerarquiaFirmas. Certificado " + subjectNameCertificado + " no valido por:" + causa);
						} else {
							BitLog.debug("AnalizadorJerarquiaFirmas. Certificado " + subjectNameCertificado + " valido");
						}
					} else { // no hemos podido validar a este certificado
						BitLog.debug("AnalizadorJerarquiaFirmas. El certificado " + subjectNameCertificado + " no se ha podido validar");
						ArrayList listCausas = resultadoValidacion.getListaCausasNoValidado();
						for (int j = 0; j < listCausas.size(); j++) {
							causa = causa + ResultadoValidacionCertificado.getMensajeCausa((Throwable) listCausas.get(j)) + "/n ";
						}
						certificadoValido = false;
					}// end if

					// Si es valido si cumple todo lo que ha de cumplir, continuamos con el siguiente
					// Si no, se delvuelve false sin mas seguir verificando
					if (!certificadoValido) { // hemos de salir fuera estado anormal
						throw new CertificadoNoValidoException("El certificado " + subjectNameCertificado + " no es valido o no se ha podido validar: " + causa);
					}
				}

				// ahora vamos a comprobar que este firmante cumple alguna de las reglas
				// de la jerarquía de este nivel.
				boolean certificadoAsociado = false;
				FirmaData firmaCandidata = null;
				BitLog.debug("AnalizadorJerarquiaFirmas. Inicio para ver con que conjunto de reglas casa el certificado de firma");
				for (int ifirma = 0; ifirma < firmasVerificar.getNumeroFilas() && !certificadoAsociado; ifirma++)  {
					firmaCandidata = (FirmaData) firmasVerificar.getData(ifirma);
					resultadoFirma = new ResultadoFirmaData();
					// a resultado le deberíamos pasar todos los resultados de la verificacion
					// realizada de la cadena de certificación. En principio el resultado podría ser
					// emitido por lo que habría que comprobarlo porque no sirve solo dar "cumple"
					resultadoFirma.setResultadosValidacion(listResultadosValidacion);
					// mientras la firma es candidata para este certificado la paademos verificar
					if (!listFirmasUsadas.contains(new Integer(firmaCandidata.getId()))) {
						BitLog.debug("AnalizadorJerarquiaFirmas. Vamos a mirar si casa el certificado de firma con la firma Candidata:" + firmaCandidata.getId());
						// Si el certifcado cumple los campos de una de las firmas declaradas
						// añadimos el id de esta firma para que quede reservada y no podramos
						// volver a usar el mismo certificado para otra firma de las definidas
						if (asociarFirmaAResultado(certificadoFirma, firmaCandidata, resultadoFirma)) {
							listFirmasUsadas.add(new Integer(firmaCandidata.getId()));
							certificadoAsociado = true;
							BitLog.debug("AnalizadorJerarquiaFirmas. Se comprueba que casa correctamente");
						} else {
							BitLog.debug("AnalizadorJerarquiaFirmas. Se comprueba que no casa");
						}
						addResultadoFirma(resultadoFirmas[nivel - 1], resultadoFirma);
					}
				} // el for de encontrar la firma de este certificado

				// Si no se ha encontrado ninguna firma emparejado con este certificado
				if (!certificadoAsociado) {
					// Marcamos el nivel como no satisfecho
					// y marcamos como no verificable la firma en cuestion
					BitLog.debug("AnalizadorJerarquiaFirmas. No ha sido posible asociar el certificado " + certFirma.getSubjectDN().getName()
							+ " a ninguna firma definida para el nivel " + nivel);
					throw new JerarquiaFirmasNoValidaException(" No ha sido posible asociar el certificado " + certFirma.getSubjectDN().getName() + " a ninguna firma definida para el nivel " + nivel + ". Las reglas definidas para los cerficiados del nivel no se cumplen para el certificado enocntrado en el documento ");
				}

				// Si todo ha ido bien se marca como cumplido y se registra el DIGEST de la firma
				resultadoFirma.setCumple(true);
				firmaCandidata.setDigest(UtilCustodia.getDigestSignature(valorFirma, algoritmo));

				// si se verifica, se recuperan los sellos de tiempo de esa firma
				// (similar al mismo metodo para CMS)
				firmaCandidata.setSellos(new SelloListadoData());
				BitLog.debug("AnalizadorJerarquiaFirmas. Vamos a comprobar si el firmante tiene sellos de tiempo");

				SelloListadoData sellos = UnidadSellado.recuperarSellosFirmanteSigner(resultVal.getDatosFirma().getDatosSelloTiempo(), algoritmo);
				if (sellos.getNumeroFilas() != 0) {
					BitLog.debug("AnalizadorJerarquiaFirmas. Tiene " + sellos.getNumeroFilas() + " sellos");
					// Este certificado tiene sellos de tiempo
					for (int is = 0; is < sellos.getNumeroFilas(); is++) {
						SelloData sello = (SelloData) sellos.getData(is);
						BitLog.debug("AnalizadorJerarquiaFirmas. Procediendo a verificar el sello de la firma:" + firmaCandidata.getSubjectNameCertificado());
						// Mirara si es valido
						UnidadSellado.verificarSello(sello, firmaCandidata.getSubjectNameCertificado());
						BitLog.debug("AnalizadorJerarquiaFirmas. Verificado con exito");
						// y si verifica se añade al listado
						firmaCandidata.getSellos().pushData(sello);
					}
				} else { // este certificado no tiene sellos de tiempo, pueden ser o no obligatorios
					BitLog.debug("AnalizadorJerarquiaFirmas. No tiene sellos de tiempo de firmante");
					if (firmaCandidata.isSelloObligatorio())	{// pero son obligatorios
						BitLog.debug("AnalizadorJerarquiaFirmas.Ojo. Era obligtorio que los tuviera. Fin de proceso");
						throw new FirmaVerifyException("No se encuentra el sello de tiempo obligatorio de la firma del nivel "+ nivel + " y  orden " + firmaCandidata.getOrden());
					}
				}
			}
			// Si no hay suficientes firmantes para el nivel (falta alguna firma, y no sobran)
			// por lo que puede ser invalida
			return (firmas.size() >= firmasVerificar.getNumeroFilas());

		} catch (BitException bex) {
			throw new SignedDataVerifyException(bex, false);
		}
	} 

	/**
	 * @return the vhd
	 */
	public ValidacionHistoricoData getAnalisisHistorico() {
	  return vhd;
	}



	/**
	 * @param vhd the vhd to set
	 */
	public void setAnalisisHistorico(ValidacionHistoricoData vhd) {
	  this.vhd = vhd;
	}
	
	/**
	   * Datos para la validacion historica.
	   */
	  private ValidacionHistoricoData vhd;
	  

	  /**
	   * Constructor estático de la clase.
	   */
	  static {
	    // Registers the Bouncy Castle provider once per class load; the "BC" provider name passed
	    // to getCertificatesAndCRLs and to SignerInformation.verify only resolves after this,
	    // otherwise those calls throw NoSuchProviderException.
	    Security.addProvider(new BouncyCastleProvider());
	  } // static	
}
