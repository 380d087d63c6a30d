package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.validacion.CertificadoX509;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Esta clase es la encarga de almacenar cada uno de los certificados raiz
 */
public final class CertificadoRaizData extends DataAdapter
{
	
	/** Instancia vacia. */
	public static final CertificadoRaizData instanciaVacia = new CertificadoRaizData();

	/** 
	 * Identificador del certificado
	 */
	private Integer id;
	
	/**
	 * Nombre de la CA
	 */
	private String nombreCa;
	
	/**
	 * Fecha de inicio de validez del certificado
	 */
	private Timestamp fechaDesde;
	
	/**
	 * Fecha de fin de validez del certificado
	 */
	private Timestamp fechaHasta;
	
	/**
	 * Certificado 
	 */
	private X509Certificate certificado;
	
	/**
	 * Indica si el la clave del certificado esta activa 
	 */
	private boolean activo;
	
	/**
	 * Politica de certificación de la clave. Está contenida en la extensión.
	 */
	private String politicaCertificacion;
	
	/**
	 * Sujeto del certificado
	 */
	private String subject;
	
	/**
	 * Path al fichero del certificado
	 */
	private String pathFichero;
	
	
	/**
	 * Metodo de obtencion de la instancia vacia.
	 */
	public static final CertificadoRaizData getInstanciaVacia()
	{
		// Every caller gets this same object, so setting fields on it changes what all of them
		// see.
		return instanciaVacia;
	}

	/** 
	 * Asigna el identificador del certificado
	 */
	
	public final void setId(Integer newId)
	{
		this.id = newId;
	}
	
	/**
	 * Obtiene el identificador del certificado
	 */
	public final Integer getId()
	{
		return this.id;
	}
	
	/**
	 * Asigna el Nombre de la CA
	 */ 
	public final void setNombreCa(String newNombreCa)
	{
		this.nombreCa = newNombreCa;
	}
	
	/**
	 * Obtiene el Nombre de la CA
	 */
	public final String getNombreCa()
	{
		// The string getters turn null into the empty string. fechaDesde, fechaHasta and
		// certificado are returned as stored, possibly null.
		if (nombreCa == null)
			return BitCadena.CADENA_VACIA;
		return this.nombreCa;
	}

	/**
	 * Asigna la Fecha de incio de validez del certificado
	 */
	
	public final void setFechaDesde(Timestamp newFechaDesde)
	{
		this.fechaDesde = newFechaDesde;
	}
	
	/**
	 * Obtiene la fecha de incio de validez del certificado
	 */
	public final Timestamp getFechaDesde()
	{
		return this.fechaDesde;
	}

	/**
	 * Asigna la Fecha de fin de validez del certificado
	 */
	
	public final void setFechaHasta(Timestamp newFechaHasta)
	{
		this.fechaHasta = newFechaHasta;
	}
	
	/**
	 * Obtiene la fecha de fin de validez del certificado
	 */
	public final Timestamp getFechaHasta()
	{
		return this.fechaHasta;
	}

	/**
	 * Asigna el certificado
	 */
	
	public final void setCertificado(X509Certificate newCertificado)
	{
		this.certificado = newCertificado;
	}
	
	/**
	 * Obtiene el certificado
	 */
	public final X509Certificate getCertificado()
	{
		return this.certificado;
	}

	/**
	 * Coloca si tiene clave esta activa
	 */

	public final void setActivo(boolean newActivo)
	{
		this.activo=newActivo;
	}
	
	/**
	 * Obtiene si la clave esta activa
	 * @return
	 * 		true si esta activa, false en otro caso
	 */
	public final boolean isActivo()
	{
		return activo;
	}
	
	/**
	 * Indica si el certificado es valido en la fechas actuales
	 * @return boolean
	 */
	public final boolean esValido()
	{
		try
		{
			// Checks the certificate's own validity period against the current time; fechaDesde
			// and fechaHasta are not consulted. A certificate must be set before calling.
			certificado.checkValidity();
			return true;
		}
		catch (CertificateExpiredException cex)
		{
			return false;
		}
		catch (CertificateNotYetValidException cey)
		{
			return false;
		}
	}

	
	/**
	 * Asigna la politica de certificacion del certificado.
	 */
	
	public final void setPoliticaCertificacion(String newPoliticaCertificacion)
	{
		this.politicaCertificacion = newPoliticaCertificacion;
	}
	
	/**
	 * Obtiene la politica de certificacion del certificado.
	 */
	public final String getPoliticaCertificacion()
	{
		if (politicaCertificacion == null)
			return BitCadena.CADENA_VACIA;
		return this.politicaCertificacion;
	}

	/**
	 * Comprobar si la polica de certificacion del certificado esta dentro
	 * de la lista
	 * @param listaPolicy
	 * 			Lista de policys
	 * @return boolean
	 * 		true si el certificado no tiene politica o esta en la lista
	 */
	public boolean checkPoliticaCertifiacion(ArrayList listaPolicy)
	{
		// A null or empty policy always passes. Otherwise the policy must equal one entry exactly
		// as a string: with policy "1.2.3", the list ["1.2.3"] gives true and an empty list gives
		// false. listaPolicy may be null only when there is no policy.
		if ((politicaCertificacion!=null)&&(!BitCadena.CADENA_VACIA.equals(politicaCertificacion)))
		{
			for (int i=0;i<listaPolicy.size();i++)
			{
				if (politicaCertificacion.equals(listaPolicy.get(i)))
					return true;
			}
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Asigna el subject del certificado
	 */

	public final void setSubject(String newSubject)
	{
		this.subject = newSubject;
	}
	
	/**
	 * Obtiene el subject del certificado.
	 */
	public final String getSubject()
	{
		if (subject == null)
			return BitCadena.CADENA_VACIA;
		return this.subject;
	}
	
	/**
	 * Asigna el path al certificado
	 */
	
	public final void setPathFichero(String newPathFichero)
	{
		this.pathFichero = newPathFichero;
	}
	
	/**
	 * Obtiene  el path al certificado
	 */
	public final String getPathFichero()
	{
		if (pathFichero == null)
			return BitCadena.CADENA_VACIA;
		return this.pathFichero;
	}
	
	
	/**
	 * Obtiene al representacion de certificado X509
	 * @return CertificadoX509
	 * @throws BitException
	 */
	public CertificadoX509 getCertificadoX509() throws BitException
	{
		// Each call builds a new CertificadoX509 around the stored certificate.
		return new CertificadoX509(this.getCertificado());
	}	
	
	
	/**
	 * Obtiene el codigo para componer un LOV con el clasico select....option.
	 */
	public final String getCodigoLOV()
	{
		// The id must be set; a null id throws NullPointerException here.
		return getId().toString();
	}
	
	/**
	 * Obtiene el valor para componer un LOV con el clasico select....option.
	 * Se devuelve una cadena vacia
	 */
	public final String getValorLOV()
	{
		// Every root certificate shows the same empty label in the LOV.
		return BitCadena.CADENA_VACIA;
	}
	
	/**
	 * @return
	 * 		Representacion String 
	 */
	public final String toString()
	{
		try
		{
			// Any exception while building the text is turned into a fixed message instead of
			// being thrown.
			return BitCadena.doToString(this);
		}
		catch (Exception e)
		{
			return "(CertificadoRaizData) Error en toString()";
		}
	}
}
