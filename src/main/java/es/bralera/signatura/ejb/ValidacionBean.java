package es.bralera.signatura.ejb;

import es.bralera.signatura.dao.CertificadoRaizDAO;
import es.bralera.signatura.dao.MetodoValidacionDAO;
import es.bralera.signatura.dao.PeticionDAO;
import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.CertificadoRaizListadoData;
import es.bralera.signatura.data.MetodoValidacionCRLData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.data.MetodoValidacionListadoData;
import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.PeticionFiltroData;
import es.bralera.signatura.data.UsoData;
import es.bralera.signatura.dominio.TipoMetodo;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.CRL;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.CertificateValidator;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;
import es.bralera.signatura.validacion.XMLRequest;
import es.bralera.signatura.validacion.XMLResponse;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;

public class ValidacionBean implements SessionBean 
{
	private static final long serialVersionUID = 8252880763256765587L;

	SessionContext ctx=null;

	public void setSessionContext(SessionContext ctx)
	{
		this.ctx=ctx;
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
		throws EJBException
	{
	}

	public void ejbActivate()
		throws EJBException
	{
	}

	public void ejbPassivate()
		throws EJBException
	{
	}

	

	/**
	 * Esta función valida un certificado, lo primero es chequear la caducidad, politica, 
	 * para posteriormente obtener el root del certificado y asi obtener los metodos de 
	 * validación y los uso permitidos para realizar una validacion del certificado.
	 * @param cerX509
	 * Certificado que se valida.
	 * @param uso
	 * Para que se quiere realizar la validación.
	 * @param chain
	 * Cadena de certificado utilizada para validar el certificado.
	 * @return
	 * Resultado de la validación, si es correcta o no y punto donde se ha realizado la validación.
	 * @throws RemoteException
	 */
	private ArrayList validate(CertificadoX509 cerX509, UsoData uso, ArrayList chain) throws RemoteException 
	{
		ResultadoValidacionCertificado resultado = null;
		CertificadoRaizData certificadoRaiz = null;
		MetodoValidacionListadoData listMetodos = null;
		CertificadoRaizDAO certificadoDao = null;
		MetodoValidacionDAO metodoDao = null;
		PeticionDAO peticionDao = null;
		CertificadoX509 subCerX509 = null;
				
		resultado=new ResultadoValidacionCertificado();
		certificadoDao = CertificadoRaizDAO.getDAO();
		metodoDao = MetodoValidacionDAO.getDAO();
		peticionDao = PeticionDAO.getDAO();
		
		
		
		resultado.setNumeroSerie(cerX509.getSerialNumber());
		resultado.setSubjectName(cerX509.getSubjectName());
		ArrayList listResultadosValidacion = new ArrayList();
		listResultadosValidacion.add(resultado);
		
		
		BitLog.debug("ValidacionBean: Inicio de validacion de cadena de certificados para uso: " + uso);
		try 
		{
			BitLog.debug("ValidacionBean: Comprobamos si el certificado esta activo ");
			if (!cerX509.esActivo()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.CERTIFICADO_NO_ACTIVO);
				return listResultadosValidacion;
			}

			BitLog.debug("ValidacionBean: Comprobamos si el certificado esta caducado ");
			if (cerX509.esCaducado()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.CERTIFICADO_CADUCADO);
				return listResultadosValidacion;
			}

			BitLog.debug("ValidacionBean: Obtenemos certificado raiz utilizando el primer certificado de la cadena de certificacion ");
			subCerX509=(CertificadoX509)chain.get(0);	
			certificadoRaiz = certificadoDao.getCertificadoRaiz(subCerX509);
			if (certificadoRaiz == null) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_NO_ENCONTRADA);
				return listResultadosValidacion;
			}
			
			BitLog.debug("ValidacionBean: Comprobamos si el certificado raiz esta activo ");
			if (!certificadoRaiz.isActivo()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_DESACTIVADA);
				return listResultadosValidacion;
			}

			BitLog.debug("ValidacionBean: Comprobamos si el certificado es valido ");
			if (!certificadoRaiz.esValido()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_NO_VALIDA);
				return listResultadosValidacion;
			}

			BitLog.debug("ValidacionBean: Comprobamos si cumplimos la politica de certificacion ");
			if (!certificadoRaiz.checkPoliticaCertifiacion(cerX509.getListaPoliticaCertificacion()))
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.POLITICA_NO_VALIDA);
				return listResultadosValidacion;
			}

			
			BitLog.debug("ValidacionBean: Obtenemos el conjunto de metodos de validacion que utilizaremos ");
			listMetodos = metodoDao.getListadoMetodosCertificadoRaiz(uso,certificadoRaiz.getId());
			BitLog.debug("Id Certificado Raiz:"+certificadoRaiz.getId());
			// Si no se devuelven metodos aplicables, el certificado no se puede validar/admitir para este uso.
			if (listMetodos.getNumeroFilas() == 0) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.USO_NO_PERMITIDO);
				return listResultadosValidacion;
			}
			
			// agregamos el certificado raiz de la PKI a la cadena de certificacion, 
			// se necesita para realizar las validaciones ya que debe ser quien realmente ha firmado el certificado
			// o la CRL.
			chain.add(0, certificadoRaiz.getCertificadoX509());	

			
		} 
		catch(BitException bex) 
		{ 
			throw bex; 
		}
		
		// Realizamos la validación de la cadena de certificación y devolvemos el resultadod e la validación.
		try
		{
			return validateChain(listMetodos, 
				  			 	 certificadoRaiz.getId(),
			                     cerX509, 
			                     chain, 
			                     new ArrayList());
		}
		catch(BitException bex)
		{
			BitLog.debug("ValidacionBean: La lista de  metodos no es capaz de validar la cadena " + ResultadoValidacionCertificado.getDescripcionCausa(bex));		
			resultado.addCausaNoValidado(bex);			
			BitLog.debug("ValidacionBean: No se ha conseguido validar la cadena de certificacion ");															
			resultado.setValidado(Boolean.FALSE);
			return listResultadosValidacion;
		}
		
	}
	
	
	/**
	 * Busca en cache una peticion ya realizada con el metodo de validación y si, este le 
	 * indica que a sido capaz de obtener el recurso de validación.
	 * @param metodo
	 * Metodo que se está utilizando para realizar la validacion del certificado
	 * @param cerX509
	 * Certificado que se esta validando.
	 * @param idCertificado
	 * Identificador del certificado raiz.
	 * @return
	 * @throws BitException
	 * @throws RemoteException
	 */
	public PeticionData buscaCache(MetodoValidacionData metodo,
			                       CertificadoX509 cerX509,
			                       Integer idCertificado) throws BitException, RemoteException
	{
		
		PeticionDAO peticionDao = null;
		PeticionData peticion = null;
		
		peticionDao = PeticionDAO.getDAO();
		
		BitLog.debug("ValidacionBean: Inicio de la busqueda una peticion en la cache del metodo  ");
		
		BitLog.debug("ValidacionBean: Obtenemos el conjunto de URL's que el metodo utiliza para obtener recursos de validacion ");
		ArrayList listaUrl = metodo.getListaUrlValidacion(cerX509);
		BitLog.debug("ValidacionBean: Preparamos elementos comunes en el filtro de busqueda de peticiones  ");
		PeticionFiltroData filtroPeticion = new PeticionFiltroData();
		filtroPeticion.setTipoMetodo(metodo.getIdTipoMetodo());
		if (metodo instanceof MetodoValidacionCRLData)
		{
			 filtroPeticion.setLeerCrl(true);
		}
		else // en el resto de metodos buscamos por certificado y numero de serie.
		{
			filtroPeticion.setIdCertificado(idCertificado);
			if (cerX509!=null){
				filtroPeticion.setNumeroSerie(cerX509.getSerialNumber());
			}
		}
		
		//Para cada URL de validación realizamos la búsqueda de la petición
		for (int iurl=0;iurl < listaUrl.size();iurl++)
		{
			String urlCrl=(String)listaUrl.get(iurl);
			
			BitLog.debug("ValidacionBean: Buscamos una peticion para la URL " + urlCrl);
			
			filtroPeticion.setUrl(urlCrl);
			peticion = peticionDao.getPeticionFiltro(filtroPeticion);
			if (peticion != null) 
			{
				BitLog.debug("ValidacionBean: Obtenida peticion  ");
				
				metodo.setUltimaPeticion(peticion);
				if (metodo instanceof MetodoValidacionCRLData)
				{
					MetodoValidacionCRLData metodoCRL = (MetodoValidacionCRLData)metodo;
					BitLog.debug("ValidacionBean: Obtenemos la CRL de la peticion que teniamos en cache ");
					CRL crl = peticion.getCrl();
					// Si la CRL de la cache es valida se utiliza; si no, se descarta la peticion.
					try
					{
						if (crl!=null){
							crl.esValida(metodoCRL.getTiempoCRL());//si esValida no lanza excepción, se continua
							return peticion;//si esValida, se usa esta cache
						}
						peticion = null;
					}
					catch(BitException bex)
					{
						BitLog.debug("ValidacionBean: La CRL obtenida no es valida. Descartamos la peticion: " + bex.getTextoAdicional());
						peticion = null;
					}
				}
				
				// Comprobamos si la caducidad de la peticion es aceptable
				// en los metodos sin CRL se mira la caducidad de la peticion	
				if (peticion!=null && peticion.esValida(metodo.getValidezCache()))
				{
					return peticion;
				}
				else
				{
					BitLog.debug("ValidacionBean: La peticion esta caducada. Descartamos la peticion ");
					peticion = null;
				}
			}
		}
		
		// Estamos aqui, de las URL validas no existe ninguna 
		// petición de validación para un certificado o toda esta caducada
		return null;
	}
	
	
	/**
	 * Esta función valida una cadena de certificdos, para ser validada la cadena debe tener 
	 * al menos dos certificados.
	 * @param listMetodos
	 * Listado de metodos que se utilizaran para validar los certificados.
	 * @param idCertificadoRaiz
	 * Identificador del certificado raiz de la PKI.
	 * @param cerX509
	 * Certificado leaf de la cadena de certificación
	 * @param chain
	 * Cadena de certificados que será validados.
	 * @param listResultadosValidacion
	 * Lista con los resultados de la validación.
	 * @return
	 * Lista con los resultados de la validación.
	 * @throws RemoteException
	 */
	private ArrayList validateChain( MetodoValidacionListadoData listMetodos,
			                     	 Integer idCertificadoRaiz,
			                     	 CertificadoX509 cerX509,
			                     	 ArrayList chain,
			                     	 ArrayList listResultadosValidacion) throws RemoteException 
	{
		
		PeticionDAO peticionDao = null;
		
		peticionDao = PeticionDAO.getDAO();
		
		CertificadoX509 certificadoRaiz=(CertificadoX509)chain.get(chain.size()-1);
		chain.remove(chain.size()-1);				
		
		BitLog.debug("ValidacionBean: Validacion del certificado "+cerX509.getSerialNumber()+" utilizando de root " + certificadoRaiz.getSubjectName());
		
		ResultadoValidacionCertificado resultado = null;
		boolean validado = false;
		
		resultado = new ResultadoValidacionCertificado();
		
		//se valida con los métodos definidos hasta que el sistema valide
		for (int im = 0; (im < listMetodos.getNumeroFilas()) & (!validado); im++) {
			MetodoValidacionData metodo = (MetodoValidacionData)listMetodos.getData(im);
			
			BitLog.debug("ValidacionBean: Buscamos en la cache del metodo una peticion anterior ");
			PeticionData peticion = buscaCache(metodo, cerX509, idCertificadoRaiz);
			//Si la petición no es nula, no hay que realizar ninguna petición al recurso de validación,
			//Si el metodo es CRL es necesario obtener la CRL, esta CRL se encuentra en la cache
			if (TipoMetodo.TIPOMET_CRL.getCodigoLOV().equals(metodo.getIdTipoMetodo()) && peticion!=null)
			{
				BitLog.debug("ValidacionBean: Peticion encontrada en cache CRL. Validando desde cache CRL ");
				CRL crl = peticion.getCrl();// en la petición
				try
				{
					crl.validate(cerX509, certificadoRaiz);
					resultado = crl.getResultadoValidacion();
					resultado.setCache(true);
					validado = resultado.getValidado();
				}
				catch(BitException bex)
				{
					BitLog.debug("ValidacionBean: La CRL de la cache no ha podido validar ");
					resultado.addCausaNoValidado(bex);
				}
				resultado.setIdPeticion(peticion.getId());
				resultado.setUrl(peticion.getUrl());
				resultado.setNumeroSerie(cerX509.getSerialNumber());
				resultado.setSubjectName(cerX509.getSubjectName());
		
			}
			else //la caché tiene valor sólo si la petición tampoco es null
			if (peticion!=null)
			{
				BitLog.debug("ValidacionBean: Peticion encontrada en cache Servidor. Validando desde cache Servidor ");
				
				resultado.setNumeroSerie(cerX509.getSerialNumber());
				resultado.setSubjectName(cerX509.getSubjectName());
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(peticion.isValido()?Boolean.TRUE:Boolean.FALSE);
				if(BitCadena.esCadenaVacia(peticion.getCausa())) {
					resultado.setCausaNoValido(null);
				}
				else {
					// no lleva mensaje adicional, mira las descripciones de las secciones de causas fijas.
					BitException bex = new BitException(peticion.getCausa(),null,peticion.getDescripcionCausa(),ResultadoValidacionCertificado.buscaCausa(peticion.getCausa()));
					resultado.setCausaNoValido(bex);
				}
				resultado.setCache(true);
				resultado.setIdPeticion(peticion.getId());
				resultado.setUrl(peticion.getUrl());

				validado = resultado.getValidado();
			}
			// Estamos aqui:
			// 	-Si no existia peticion en cache, realizamos la validacion
			// 		con los recursos del metodo y guardamos la nueva peticion en cache.
			else
			if (peticion==null)
			{
				BitLog.debug("ValidacionBean: Peticion no encontrada en cache. Validando desde los recursos del metodo ");
				
				BitLog.debug("ValidacionBean: Obtenemos el conjunto de recursos del metodo de validacion ");
				CertificateValidator[] validadores = metodo.getCertificateValidators(cerX509);				
				for (int iv = 0; (iv < validadores.length) & (!validado); iv++) 
				{
					BitLog.debug("ValidacionBean: Validando utilizando recurso localizado en " + validadores[iv].getUrl());
					
					resultado.setNumeroSerie(cerX509.getSerialNumber());
					resultado.setSubjectName(cerX509.getSubjectName());
					try
					{
						validadores[iv].validate(cerX509, certificadoRaiz);		
						
						BitLog.debug("ValidacionBean: El recurso ha sido capaza de validar. Creamos peticion de validacion en la cache ");
						
						peticion = metodo.creaPeticion(validadores[iv], cerX509, idCertificadoRaiz);
						
						peticionDao.insPeticion(peticion);
						
						resultado = validadores[iv].getResultadoValidacion();
						resultado.setNumeroSerie(cerX509.getSerialNumber());
						resultado.setSubjectName(cerX509.getSubjectName());
						resultado.setCache(false);
						resultado.setUrl(validadores[iv].getUrl());
						resultado.setIdPeticion(peticion.getId());
						
					 	validado = resultado.getValidado();	
					}
					catch(BitException bex)
					{
						bex.printStackTrace();
						BitLog.debug("ValidacionBean: El recurso no ha sido capaza de validar. :" + bex.getMessage());
						resultado.addCausaNoValidado(bex);
						
					}
				}				
			}
		}
		
		listResultadosValidacion.add(resultado);
		
		
		if (validado == false) 
		{
			resultado.setValidado(Boolean.FALSE);
			return listResultadosValidacion;
		} 
		else    
		{
			// Para hacer la validación de un certificado es necesario validar toda la cadena.
			if (resultado.getValido()) 
			{
				if (chain.size() > 0) 
				{
					BitLog.debug("ValidacionBean: Continuamos validacon el resto de la cadena de certificacion. Restan por validador " + chain.size() + " certificados ");
					return validateChain(listMetodos,
							             idCertificadoRaiz,
							             certificadoRaiz, 
							             chain,
							             listResultadosValidacion);
				}
				else
				{
					BitLog.debug("ValidacionBean: Validada cadena de certificacion. La cadena es valida. ");
					return listResultadosValidacion;
				}
			}
			else
			{
				BitLog.debug("ValidacionBean: Validada cadena de certificacion. La cadena no es valida. ");				
				return listResultadosValidacion;				
			}			
		}
	}
	
	/**
	 * Esta función valida un certificado, lo primero es chequear la caducidad, politica, 
	 * para posteriormente obtener el root del certificado y asi obtener los metodos de 
	 * validación y los uso permitidos para realizar una validación, del certificado.
	 * Esta versión construye una cadena con dos elementos el certificado raiz y
	 * el certificado a validar.
	 * @param cerX509
	 * Certificado que se valida.
	 * @param uso
	 * Para que se quiere realizar la validación.
	 * @return
	 * Resultado de la validación, si es correcta o no y punto donde se ha realizado la validación.
	 * @throws RemoteException
	 */
	private ArrayList validate(CertificadoX509 cerX509, UsoData uso) throws RemoteException 
	{
		ResultadoValidacionCertificado resultado = null;
		CertificadoRaizData certificadoRaiz = null;
		MetodoValidacionListadoData listMetodos = null;
		CertificadoRaizDAO certificadoDao = null;
		MetodoValidacionDAO metodoDao = null;
		PeticionDAO peticionDao = null;
		ArrayList chain = new ArrayList();
		
		resultado=new ResultadoValidacionCertificado();
		certificadoDao = CertificadoRaizDAO.getDAO();
		metodoDao = MetodoValidacionDAO.getDAO();
		peticionDao = PeticionDAO.getDAO();
		
		
		
		resultado.setNumeroSerie(cerX509.getSerialNumber());
		resultado.setSubjectName(cerX509.getSubjectName());
		ArrayList listResultadosValidacion = new ArrayList();
		listResultadosValidacion.add(resultado);
		

		BitLog.debug("ValidacionBean: Inicio de la validacion de un certificado para uso: " + uso);
		try 
		{
			BitLog.debug("ValidacionBean: Comprobamos si el certificado esta activo ");
			if (!cerX509.esActivo()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.CERTIFICADO_NO_ACTIVO);
				return listResultadosValidacion;
			}

			BitLog.debug("ValidacionBean: Comprobamos si el certificado esta caducado ");
			if (cerX509.esCaducado()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.CERTIFICADO_CADUCADO);
				return listResultadosValidacion;
			}

			BitLog.debug("ValidacionBean: Obtenemos certificado raiz utilizando el certificado a validar ");
			certificadoRaiz = certificadoDao.getCertificadoRaiz(cerX509);
			if (certificadoRaiz == null) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_NO_ENCONTRADA);
				return listResultadosValidacion;
			}			
			
			BitLog.debug("ValidacionBean: Comprobamos si el certificado raiz esta activo ");
			if (!certificadoRaiz.isActivo()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_DESACTIVADA);
				return listResultadosValidacion;
			}

			BitLog.debug("ValidacionBean: Comprobamos si el certificado raiz es valido ");
			if (!certificadoRaiz.esValido()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_NO_VALIDA);
				return listResultadosValidacion;
			}
			
			BitLog.debug("ValidacionBean: Comprobamos si se cumple la politica de certificacion ");
			if (!certificadoRaiz.checkPoliticaCertifiacion(cerX509.getListaPoliticaCertificacion()))
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado. POLITICA_NO_VALIDA);
				return listResultadosValidacion;
			}
			
			BitLog.debug("ValidacionBean: Obtenemos el conjunto de metodos que utilizaremos para validar el certificado ");
			BitLog.debug("Id Certificado Raiz:"+certificadoRaiz.getId());
			listMetodos = metodoDao.getListadoMetodosCertificadoRaiz(uso, certificadoRaiz.getId());
			
			// Si no se devuelven metodos aplicables, el certificado no se puede validar/admitir para este uso.
			if (listMetodos.getNumeroFilas() == 0) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.USO_NO_PERMITIDO);
				return listResultadosValidacion;
			}

			BitLog.debug("ValidacionBean: Construimos una cadena de certificacion de dos elementos, el certificado a validar y el certificado raiz ");
			chain.add(certificadoRaiz.getCertificadoX509());	
			
		} 
		catch(BitException bex) 
		{ 
			throw bex; 
		}
		
		
		// Realizamos la validación de la cadena de certificación y devolvemos el resultadod e la validación.
		try
		{
			return validateChain(listMetodos, 
								 certificadoRaiz.getId(),
								 cerX509, 
								 chain, 
								 new ArrayList());
		}
		catch(BitException bex)
		{
			BitLog.debug("ValidacionBean: El metodo no es capaz de validar la cadena " + ResultadoValidacionCertificado.getDescripcionCausa(bex)+"  "+bex.getMessage());
			resultado.addCausaNoValidado(bex);			
			BitLog.debug("ValidacionBean: No se ha podido validar el certificado. ");															
			resultado.setValidado(Boolean.FALSE);
			return listResultadosValidacion;
		}
		
	}	
	
	
	/**
	 * Valida un certificado identificado por su numero de serie y el hash del nombre
	 * de su emisor. El certificado raiz se localiza comparando el hash de su subject
	 * calculado con el algoritmo indicado.
	 * @param serialNumber
	 * Numero de serie del certificado.
	 * @param issuerNameHash
	 * Hash del nombre del emisor.
	 * @param hashAlgOID
	 * Algoritmo utilizado para calcular el hash.
	 * @param uso
	 * Para que se quiere realizar la validación.
	 * @return
	 * Resultado de la validación.
	 * @throws RemoteException
	 */
	public ResultadoValidacionCertificado validateCertificateID(BigInteger serialNumber,
			                                                    byte[] issuerNameHash,
			                                                    String hashAlgOID,
			                                                    UsoData uso) throws RemoteException
	{
		CertificadoRaizListadoData listCer = null;
		CertificadoRaizData certificadoRaiz = null;
		CertificadoRaizDAO certificadoRaizDAO = null;
		MetodoValidacionListadoData listMetodos = null;
		MetodoValidacionDAO metodoDao = null;
		ResultadoValidacionCertificado resultado = null;
		ArrayList chain = new ArrayList();
		CertificadoX509 cetificateX509 = null;
		
		try
		{
			resultado = new ResultadoValidacionCertificado();
			certificadoRaizDAO = CertificadoRaizDAO.getDAO();
			metodoDao = MetodoValidacionDAO.getDAO();
			
			BitLog.debug("ValidacionBean: Buscamos el certificado raiz con el hash del issuer name utilizando el algoritmo " + hashAlgOID + "uso:" + uso);
			listCer = certificadoRaizDAO.getListaCertificadoRaiz();
			
			// Recorremos los certificados raiz hasta encontrar el que coincide con el hash
			boolean encRoot = false;
			for (int i=0; i<listCer.getNumeroFilas() && !encRoot; i++)
			{
				certificadoRaiz = (CertificadoRaizData)listCer.getData(i);
				byte[] issuerNameHashCert = getIssuerNameHash(certificadoRaiz, hashAlgOID);
				if (Arrays.equals(issuerNameHashCert, issuerNameHash))
				{
					encRoot = true;
				}
			}
			
			if (!encRoot)
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_NO_ENCONTRADA);
				return resultado;
			}
			
			BitLog.debug("ValidacionBean: Comprobamos si el certificado raiz esta activo ");
			if (!certificadoRaiz.isActivo()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_DESACTIVADA);
				return resultado;
			}

			BitLog.debug("ValidacionBean: Comprobamos si el certificado raiz es valido ");
			if (!certificadoRaiz.esValido()) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_NO_VALIDA);
				return resultado;
			}
			
			BitLog.debug("ValidacionBean: Obtenemos el conjunto de metodos que utilizaremos para validar el certificado ");
			BitLog.debug("Id Certificado Raiz:"+certificadoRaiz.getId());
			listMetodos = metodoDao.getListadoMetodosCertificadoRaiz(uso, certificadoRaiz.getId());
			
			// Si no se devuelven metodos aplicables, el certificado no se puede validar/admitir para este uso.
			if (listMetodos.getNumeroFilas() == 0) 
			{
				resultado.setValidado(Boolean.TRUE);
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ResultadoValidacionCertificado.USO_NO_PERMITIDO);
				return resultado;
			}
			
			cetificateX509 = new CertificadoX509(serialNumber, hashAlgOID);
			
			BitLog.debug("ValidacionBean: Construimos una cadena de certificacion de dos elementos, el certificado a validar y el certificado raiz ");
			chain.add(certificadoRaiz.getCertificadoX509());
		}
		catch(BitException bex)
		{
			BitLog.debug("ValidacionBean: No se puede validar el CertificateID  " + ResultadoValidacionCertificado.getDescripcionCausa(bex)+"  "+bex.getMessage());
			resultado.addCausaNoValidado(bex);
			resultado.setValidado(Boolean.FALSE);
			return resultado;
		}
		
		try
		{
			ArrayList listResultadoValidacion = validateChain(listMetodos,
			                                                  certificadoRaiz.getId(),
			                                                  cetificateX509,
			                                                  chain,
			                                                  new ArrayList());
			resultado = (ResultadoValidacionCertificado)listResultadoValidacion.get(0);
		}
		catch(BitException bex)
		{
			BitLog.debug("ValidacionBean: El metodo no es capaz de validar la cadena " + ResultadoValidacionCertificado.getDescripcionCausa(bex)+"  "+bex.getMessage());
			resultado.addCausaNoValidado(bex);
		}
		
		return resultado;
	}
	
	// Calcula el hash del subject del certificado raiz con el algoritmo indicado.
	private byte[] getIssuerNameHash(CertificadoRaizData cerRoot, String hashAlgOID) throws RemoteException
	{
		MessageDigest digest=null;

		try
		{
			digest = MessageDigest.getInstance(hashAlgOID,"BC"); 
			
			X509Principal x509principal=PrincipalUtil.getSubjectX509Principal(cerRoot.getCertificado());

    		digest.update(x509principal.getEncoded());

    		return digest.digest();

		}
		catch (NoSuchAlgorithmException nsax)
		{
			throw new BitException(ResultadoValidacionCertificado.ERROR_CRIPTO.getCode(),nsax,nsax.getMessage());
		}
		catch (NoSuchProviderException nspx)
		{
			throw new BitException(ResultadoValidacionCertificado.ERROR_CRIPTO.getCode(),nspx,nspx.getMessage());
		}
		catch (CertificateEncodingException cex)
		{
			throw new BitException(ResultadoValidacionCertificado.ERROR_CRIPTO.getCode(),cex,cex.getMessage());
		}
	}

	public String validate_v2(String xmlDoc) throws RemoteException 
	{
		ResultadoValidacionCertificado resultadoValidacion = null;
		CertificadoX509 cerX509Validar = null;
		ArrayList listResultadosValidacion = new ArrayList();
		
		try 
		{
			BitLog.debug("ValidacionCertificados: Recibida peticion de validacion  en XML");
			XMLRequest xmlReq = new XMLRequest(xmlDoc);	
			BitLog.debug("ValidacionCertificados: Parseamos el XML recibido ");
			xmlReq.parse();
			
			cerX509Validar = xmlReq.getCertificadoX509();
			
			// Si existe cadena de certificación asociada al XML de entrada 
			// se realiza la validación de toda ella.
			if(xmlReq.getChainCertificate() != null) 
			{
				BitLog.debug("ValidacionCertificados: LLamada al EJB Validacion solicitando una validacion de una cadena de certificacion ");
				// Se realiza una validación completa y se devuelve el resultado de la validación
				listResultadosValidacion = validate(cerX509Validar, xmlReq.getUso(), xmlReq.getChainCertificate());
				BitLog.debug("ValidacionCertificados: Obtenido resultado de validacoin del EJB ");
			}
			else 
			{
				BitLog.debug("ValidacionCertificados: LLamada al EJB Validacion solicitando una validacion de un certificado ");
				listResultadosValidacion = validate(cerX509Validar, xmlReq.getUso());
				BitLog.debug("ValidacionCertificados: Obtenido resultado de validacoin del EJB ");
			}
		} 
		catch (BitException e) 
		{
			BitLog.debug("ValidacionCertificados: El certificad/cadena no se ha no podido validar ");
			// Si estamos aqui el certificado no se podra validar y se devuelve
			// la causa reportada en la excepcion al llamador.
			if (resultadoValidacion==null) 
			{
				resultadoValidacion = new ResultadoValidacionCertificado();
				resultadoValidacion.setValidado(Boolean.FALSE);
				resultadoValidacion.addCausaNoValidado(e);
				if (cerX509Validar!=null) 
				{
					resultadoValidacion.setNumeroSerie(cerX509Validar.getSerialNumber());
					resultadoValidacion.setSubjectName(cerX509Validar.getSubjectName());
				}
			}
			listResultadosValidacion.add(resultadoValidacion);
		}
		
		XMLResponse xmlResponse = new XMLResponse(listResultadosValidacion);
		BitLog.debug("ValidacionCertificados: Construimos el XML de respuesta con el resultado de la validacion ");
		xmlResponse.buildXML();
		BitLog.debug("ValidacionCertificados: Devolvemos el XML de respuesta");
		return xmlResponse.getXML();
	}

	
	public byte[] validate_v3(byte[] xmlDoc) throws RemoteException 
	{
		ResultadoValidacionCertificado resultadoValidacion = null;
		CertificadoX509 cerX509Validar = null;
		ArrayList listResultadosValidacion = new ArrayList();
		
		try 
		{
			BitLog.debug("ValidacionCertificados: Recibida peticion de validacion en XML como array de bytes");
			XMLRequest xmlReq = new XMLRequest();	

			xmlReq.setXmlDocBytes(xmlDoc);
			BitLog.debug("ValidacionCertificados: Parseamos el XML recibido ");
			xmlReq.parse();
			
			cerX509Validar = xmlReq.getCertificadoX509();

			// Si existe identificador de petición histórica anterior
			// se realiza la validación a partir de la petición histórica.
			if (xmlReq.getIdPeticion()!=null) {
				BitLog.debug("ValidacionCertificados: Validacion contra petición histórica");
				listResultadosValidacion = validate(cerX509Validar, xmlReq.getIdPeticion());
				BitLog.debug("ValidacionCertificados: Obtenido resultado de validacoin histórica");
			}
			// Si existe cadena de certificación asociada al XML de entrada 
			// se realiza la validación de toda ella.
			else 	
			if(xmlReq.getChainCertificate() != null) 
			{
				BitLog.debug("ValidacionCertificados: LLamada al EJB Validacion solicitando una validacion de una cadena de certificacion ");
				// Se realiza una validación completa y se devuelve el resultado de la validación
				listResultadosValidacion = validate(cerX509Validar, xmlReq.getUso(), xmlReq.getChainCertificate());
				BitLog.debug("ValidacionCertificados: Obtenido resultado de validacoin del EJB ");
			}
			else 
			{
				BitLog.debug("ValidacionCertificados: LLamada al EJB Validacion solicitando una validacion de un certificado ");
				listResultadosValidacion = validate(cerX509Validar, xmlReq.getUso());
				BitLog.debug("ValidacionCertificados: Obtenido resultado de validacoin del EJB ");
			}
		} 
		catch (BitException e) 
		{
			BitLog.debug("ValidacionCertificados: El certificad/cadena no se ha no podido validar ");
			// Si estamos aqui el certificado no se podra validar y se devuelve
			// la causa reportada en la excepcion al llamador.
			if (resultadoValidacion==null) 
			{
				resultadoValidacion = new ResultadoValidacionCertificado();
				resultadoValidacion.setValidado(Boolean.FALSE);
				resultadoValidacion.addCausaNoValidado(e);
				if (cerX509Validar!=null) 
				{
					resultadoValidacion.setNumeroSerie(cerX509Validar.getSerialNumber());
					resultadoValidacion.setSubjectName(cerX509Validar.getSubjectName());
				}
			}
			listResultadosValidacion.add(resultadoValidacion);
		}
		
		XMLResponse xmlResponse = new XMLResponse(listResultadosValidacion);
		// Establecemos la codificación del XML de salida a UTF-8
		xmlResponse.setUTF8(true);
		BitLog.debug("ValidacionCertificados: Construimos el XML de respuesta con el resultado de la validacion ");
		xmlResponse.buildXML();
		BitLog.debug("ValidacionCertificados: Devolvemos el XML de respuesta");
		return xmlResponse.getXMLBytes();
	}

	
	private ArrayList validate(CertificadoX509 certificado, Integer idPeticion){
		
		ResultadoValidacionCertificado resultado = new ResultadoValidacionCertificado();
		resultado.setIdPeticion(idPeticion);
		resultado.setNumeroSerie(certificado.getSerialNumber());
		resultado.setSubjectName(certificado.getSubjectName());
		
		PeticionData peticion = null;
		CertificadoRaizData certificadoRaiz = null;
		CertificadoX509 certificadoEmisor = null;
		try
		{
			PeticionDAO peticionDAO=PeticionDAO.getDAO();
			peticion=peticionDAO.getPeticion(idPeticion);
			certificadoRaiz = CertificadoRaizDAO.getDAO().getCertificadoRaiz(certificado);
			if (certificadoRaiz != null)
			{
				certificadoEmisor = certificadoRaiz.getCertificadoX509();
			}
		}
		catch(RemoteException ex)
		{
			//no se pudo recuperar la petición, debe devolverse una causa
			resultado.setValidado(Boolean.FALSE);
			resultado.setValido(Boolean.FALSE);
			resultado.setCausaNoValido(ResultadoValidacionCertificado.ERROR_BASE_DATOS);
			ArrayList listResultadosError = new ArrayList();
			listResultadosError.add(resultado);
			return listResultadosError;
		}
		
		if (certificadoEmisor == null)
		{
			resultado.setValidado(Boolean.TRUE);
			resultado.setValido(Boolean.FALSE);
			resultado.setCausaNoValido(ResultadoValidacionCertificado.RAIZ_NO_ENCONTRADA);
			ArrayList listResultadosError = new ArrayList();
			listResultadosError.add(resultado);
			return listResultadosError;
		}
		
		if (peticion.getCrl()!=null)
		{
			try
			{
				peticion.getCrl().validate(certificado,certificadoEmisor);
				resultado.setValido(peticion.getCrl().getResultadoValidacion().getValido());
				resultado.setCausaNoValido(peticion.getCrl().getResultadoValidacion().getCausaNoValido());
			}
			catch(BitException ex)
			{
				resultado.setValido(Boolean.FALSE);
				resultado.setCausaNoValido(ex);
			}
		}
		else //sin CRL se utiliza la respuesta OCSP de la petición, si es la de este certificado
		{	CertificateID id = peticion.getRespuestaOCSP().getResponses()[0].getCertID();
			boolean delCertificado;
			try
			{
				delCertificado = id.getSerialNumber().equals(certificado.getX509Certificado().getSerialNumber()) && id.matchesIssuer(certificadoEmisor.getX509Certificado(), "BC");
			}
			catch(OCSPException ex)
			{
				delCertificado = false;
			}
			resultado.setValido
				(
					delCertificado && peticion.getRespuestaOCSP().getResponses()[0].getCertStatus()==null
				);
			
			if(!resultado.getValido())
			{
				resultado.setCausaNoValido(delCertificado ? ResultadoValidacionCertificado.CERTIFICADO_REVOCADO : ResultadoValidacionCertificado.OCSP_INVALIDO);
			}
		}
		
		resultado.setValidado(Boolean.TRUE);
		
		ArrayList listResultadosValidacion = new ArrayList();
		listResultadosValidacion.add(resultado);
		
		return  listResultadosValidacion;
	}
	
	
	public String validate(String xmlDoc) throws RemoteException 
	{
		ResultadoValidacionCertificado resultadoValidacion=null;
		CertificadoX509 cerX509Validar=null;
		ArrayList listResultadosValidacion = new ArrayList();
		
		try 
		{
			BitLog.debug("ValidacionCertificados: Recibida peticion de validacion  en XML");
			XMLRequest xmlReq = new XMLRequest(xmlDoc);	
			BitLog.debug("ValidacionCertificados: Parseamos el XML recibido ");
			xmlReq.parse();
			
			cerX509Validar = xmlReq.getCertificadoX509();
			
			// Si existe cadena de certificación asociada al XML de entrada 
			// se realiza la validación de toda ella.
			if(xmlReq.getChainCertificate()!=null) 
			{
				BitLog.debug("ValidacionCertificados: LLamada al EJB Validacion solicitando una validacion de una cadena de certificacion ");
				// Se realiza una validación completa y se devuelve el resultado de la validación
				listResultadosValidacion = validate(cerX509Validar, xmlReq.getUso(), xmlReq.getChainCertificate());
				BitLog.debug("ValidacionCertificados: Obtenido resultado de validacoin del EJB ");
			}
			else 
			{
				BitLog.debug("ValidacionCertificados: LLamada al EJB Validacion solicitando una validacion de un certificado ");
				listResultadosValidacion = validate(cerX509Validar, xmlReq.getUso());
				BitLog.debug("ValidacionCertificados: Obtenido resultado de validacoin del EJB ");
			}
		} 
		catch (BitException e) 
		{
			BitLog.debug("ValidacionCertificados: El certificad/cadena no se ha no podido validar ");
			// Si estamos aqui el certificado no se podra validar y se devuelve
			// la causa reportada en la excepcion al llamador.
			if (resultadoValidacion==null) 
			{
				resultadoValidacion = new ResultadoValidacionCertificado();
				resultadoValidacion.setValidado(Boolean.FALSE);
				resultadoValidacion.addCausaNoValidado(e);
				if (cerX509Validar!=null) 
				{
					resultadoValidacion.setNumeroSerie(cerX509Validar.getSerialNumber());
					resultadoValidacion.setSubjectName(cerX509Validar.getSubjectName());
				}
			}
			listResultadosValidacion.add(resultadoValidacion);
		}
		
		ArrayList listResultadoVal = new ArrayList();
		listResultadoVal.add(listResultadosValidacion.get(0));
		XMLResponse xmlResponse = new XMLResponse(listResultadoVal);
		BitLog.debug("ValidacionCertificados: Construimos el XML de respuesta con el resultado de la validacion ");
		xmlResponse.buildXML();
		BitLog.debug("ValidacionCertificados: Devolvemos el XML de respuesta");
		return xmlResponse.getXML();
	}
	
	
	/**
	 * Devuelve la lista de Certificado Raiz de la PKI en formato XML
	 * 
	 */
	public String getListaCertificadoRaizXML() throws RemoteException 
	{
		try
		{
			StringBuffer response=new StringBuffer();
			response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			response.append("<CertificadosRaiz>");

			CertificadoRaizListadoData listCer = getListaCertificadoRaiz();

			for (int i=0;i<listCer.getNumeroFilas();i++) 
			{
				response.append("<certificado>");
				response.append(Base64.encodeBytes(((CertificadoRaizData)listCer.getData(i)).getCertificado().getEncoded(),8));
				response.append("</certificado>");
			}

			response.append("</CertificadosRaiz>");
			
			return response.toString();
		}
		catch (Exception ex)
		{
			BitLog.fatal("Se ha producido una excepcion: "+ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex=new BitException("BIT-UNK000",ex,ex.toString());
			ctx.setRollbackOnly();
			throw bex;
		}
	}
	
	/**
	 * Devuelve la lista de Certificado Raiz de la PKI.
	 * 
	 * */
	private CertificadoRaizListadoData getListaCertificadoRaiz() throws BitException
	{
		CertificadoRaizDAO certificadoraizDao = null;
		CertificadoRaizListadoData listCer = null;

		try
		{
			certificadoraizDao = CertificadoRaizDAO.getDAO();
			listCer = certificadoraizDao.getListaCertificadoRaiz();
			return listCer;
		}
		catch(BitException bex)
		{
			BitLog.fatal("Se ha producido una BitException: "+bex.getMessage());
			ctx.setRollbackOnly();
			throw bex;
		}
		catch (Exception ex)
		{
			BitLog.fatal("Se ha producido una excepcion: "+ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex=new BitException("BIT-UNK000",ex,ex.toString());
			ctx.setRollbackOnly();
			throw bex;
		}
	}
	
}
