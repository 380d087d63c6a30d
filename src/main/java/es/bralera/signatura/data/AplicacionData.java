package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

/**
 * Esta clase se utiliza para gestionar a las distintas aplicaciones que pueden invocar a utilizar el servicio
 * 
 *
 */
public final class AplicacionData extends DataAdapter
{
	/** Id de la aplicacion*/
	private int id;
	/** Nombre de la aplicacion*/
	private String nombre;
	/** Login*/
	private String login;
	/** Password*/
	private String password;
	/** Url de la aplicación */
	private String url;
	/** Digest de la password*/
	private String digestPassword;
	/** Indica si se debe cambiar la password */
	private boolean cambiarPassword;
	/** Politicas de custodia asociadas con la aplicacion */
	private PoliticaCustodiaListadoData politicasCustodia;

	/** Instancia vacia. */
	public static final AplicacionData instanciaVacia =  new AplicacionData();
	
	/** Metodo de obtencion de la instancia vacia. */
	public static final AplicacionData getInstanciaVacia()
	{
		// Every caller receives this same object, so setting a field on it changes what all of
		// them see.
		return instanciaVacia;
	}

	/**
	 * Asigna el Id de la aplicacion
	 */
	public final void setId(int newId)
	{
		this.id = newId;
	}
	
	/**
	 * Obtiene el Id de la aplicacion 
	 */
	public final int getId()
	{
		return this.id;
	}
	
	/** 
	 * Asigna el nombre de la aplicacion 
	 * */
	public final void setNombre(String newNombre)
	{
		this.nombre = newNombre;
	}
	
	/** 
	 * Obtiene el nombre de la aplicacion 
	 * */
	public final String getNombre()
	{
		// The string getters return the empty string instead of null, so callers need no null
		// check.
		return BitCadena.NVL(this.nombre, BitCadena.CADENA_VACIA);
	}

	/**
	 * Asigna el login
	 */
	public final void setLogin(String newLogin)
	{
		this.login = newLogin;
	}
	
	/**
	 * Obtiene el Login
	 */
	public final String getLogin()
	{
		return BitCadena.NVL(this.login, BitCadena.CADENA_VACIA);
	}
	
	/** 
	 * Asigna el password 
	 * */
	public final void setPassword(String newPassword)
	{
		this.password = newPassword;
	}
	
	/** 
	 * Obtiene el password
	 * */
	public final String getPassword()
	{
		return BitCadena.NVL(this.password, BitCadena.CADENA_VACIA);
	}
	
	/** 
	 * Asigna la url de la aplicacion 
	 * */
	public final void setUrl(String newUrl)
	{
		this.url = newUrl;
	}
	
	/** 
	 * Obtiene la url de la aplicacion 
	 * */
	public final String getUrl()
	{
		return BitCadena.NVL(this.url, BitCadena.CADENA_VACIA);
	}
	
	/** 
	 * Asigna el digest password 
	 * */
	public final void setDigestPassword(String newDigestPassword)
	{
		this.digestPassword = newDigestPassword;
	}
	
	/** 
	 * Obtiene el digest password
	 * */
	public final String getDigestPassword()
	{
		return BitCadena.NVL(this.digestPassword, BitCadena.CADENA_VACIA);
	}
	
	/**
	 * @param cambiarPassword The cambiarPassword to set.
	 */
	public void setCambiarPassword(boolean cambiarPassword) 
	{
		this.cambiarPassword = cambiarPassword;
	}
	
	/**
	 * @return Returns the cambiarPassword.
	 */
	public boolean isCambiarPassword() 
	{
		return cambiarPassword;
	}
	
	/**
	 * @param politicasCustodia The politicasCustodia to set.
	 */
	public void setPoliticasCustodia(PoliticaCustodiaListadoData politicasCustodia) 
	{
		this.politicasCustodia = politicasCustodia;
	}
	
	/**
	 * @return Returns the politicasCustodia.
	 */
	public PoliticaCustodiaListadoData getPoliticasCustodia() 
	{
		return politicasCustodia;
	}

	/**
	 * Obtiene el codigo para componer un LOV con el clasico select....option.
	 */
	public final String getCodigoLOV()
	{
		// This is the decimal text of the id: id 42 gives "42", and an unset id gives "0".
		return Integer.toString(getId());
	}
	
	/**
	 * Obtiene el valor para componer un LOV con el clasico select....option.
	 * Se devuelve el nombre de la aplicacion.
	 */
	public final String getValorLOV()
	{
		return getNombre();
	}
	
	/**
	 * Compara dos instancias AplicacionData
	 */
	public final boolean equals(Object obj)
	{
		boolean esIgual=false;
		AplicacionData apl=null;
		
		if ((obj!=null)&&(obj instanceof AplicacionData))
		{
			apl = (AplicacionData) obj; 
			// Fields are compared through the getters, so a null field and an empty string count
			// as equal. cambiarPassword and politicasCustodia take no part in the comparison.
			esIgual=getId()==apl.getId() && getNombre().equals(apl.getNombre()) && getLogin().equals(apl.getLogin()) &&
					getPassword().equals(apl.getPassword()) && getUrl().equals(apl.getUrl()) && getDigestPassword().equals(apl.getDigestPassword());
		}
		return esIgual;
	}
	

	/** Metodo heredado. 
	 * @return Devuelve la representacion e String de la aplicacion */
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
			return "(AplicacionData) Error en toString()";
		}
	}


}
