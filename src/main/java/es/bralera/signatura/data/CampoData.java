package es.bralera.signatura.data;

import java.util.ArrayList;

/**
 * Campos que son contenidos en la respuesta EnumeratedCampoSimpleType
 * de la peticion CustodySignedDocufmentRequest
 * 
 */
public final class CampoData extends DataAdapter
{
	private String nombre = null;
	private String oid = null;
	private UbicacionData ubicacion = null;
	
	
	/** 
	 * Constructor por defecto
	 */
	public CampoData()
	{
		
	}
	
	/**
	 * Constructor por copia
	 */
	public CampoData(CampoData campo)
	{
		// Shallow copy: the copy shares the same UbicacionData object as the original.
		this.nombre=campo.nombre;
		this.oid=campo.oid;
		this.ubicacion=campo.ubicacion;
	}
	
	/**
	 * Constructor
	 */
	public CampoData(String nombre, String oid)
	{
		this.nombre=nombre;
		this.oid=oid;
	}
	
	/**
	 * Constructor con el nombre del campo, el OID y la ubicacion
	 */
	public CampoData(String nombre, String oid, UbicacionData ubicacion)
	{
		this.nombre=nombre;
		this.oid=oid;
		this.ubicacion=ubicacion;
	}
	
	/**
	 * Constructor que se utiliza cuando se encuentra un campo desconocido
	 */
	public CampoData(String nombre)
	{
		this.nombre=nombre;
		this.oid=null;
		this.ubicacion=null;
	}
	
	/**
	 * Constantes con los OIDs de los campos predefinidos 
	 */

	private static String VERSION = "VERSION";
	/**
	 * VERSION and SERIAL_NUMBER are not dotted OIDs but marker values stored in the oid field.
	 * isVersion and isSerialNumber compare against them.
	 */
	private static String SERIAL_NUMBER = "SERIAL_NUMBER";
	
	//Lista con los campos que se pueden procesar (campos de personalizacion interna)
	
	//Lista de campos
	private static ArrayList listaCamposPredefinidos = null;
	
	//	Certificados
	public static CampoData version = new CampoData("Version",VERSION,UbicacionData.certificate);
	public static CampoData serialNumber = new CampoData("N\u00famero Serie",SERIAL_NUMBER,UbicacionData.certificate);
	
	//	Extensiones
	public static CampoData politicaCertificacion = new CampoData("Politica Certificaci\u00f3n","2.5.29.32",UbicacionData.certificateExtensions);
	
	//	Subject
	private static CampoData sn_countryName = new CampoData("C","2.5.4.6",UbicacionData.subject);
	private static CampoData sn_stateName = new CampoData("ST","2.5.4.8",UbicacionData.subject);	
	private static CampoData sn_localityName = new CampoData("L","2.5.4.7",UbicacionData.subject);
	private static CampoData sn_organizationName= new CampoData("O","2.5.4.10",UbicacionData.subject);
	private static CampoData sn_organizationalUnitName= new CampoData("OU","2.5.4.11",UbicacionData.subject);
	private static CampoData sn_commonName = new CampoData("CN","2.5.4.3",UbicacionData.subject);
	
	//	Issuer
	private static CampoData in_countryName = new CampoData("C","2.5.4.6",UbicacionData.issuer);
	/**
	 * These repeat the OIDs of the subject entries above. Only the ubicacion tells them apart, so
	 * every lookup must match both.
	 */
	private static CampoData in_stateName = new CampoData("ST","2.5.4.8",UbicacionData.issuer);	
	private static CampoData in_localityName = new CampoData("L","2.5.4.7",UbicacionData.issuer);
	private static CampoData in_organizationName = new CampoData("O","2.5.4.10",UbicacionData.issuer);
	private static CampoData in_organizationalUnitName = new CampoData("OU","2.5.4.11",UbicacionData.issuer);
	private static CampoData in_commonName = new CampoData("CN","2.5.4.3",UbicacionData.issuer);
	
	// Subject Alternative Names
	private static CampoData san_rfc822Name = new CampoData("rfc82Name","1",UbicacionData.subjectAlternativeName);
	private static CampoData san_uri= new CampoData("uniformResourceIdentifier","6",UbicacionData.subjectAlternativeName);
	private static CampoData san_dnsName= new CampoData("dnsName","2",UbicacionData.subjectAlternativeName);
	
	// Issuer Alternative Names
	private static CampoData ian_rfc822Name = new CampoData("rfc82Name","1",UbicacionData.issuerAlternativeName);
	/**
	 * These use the same OIDs as the subject alternative name entries and are told apart only by
	 * ubicacion.
	 */
	private static CampoData ian_uri= new CampoData("uniformResourceIdentifier","6",UbicacionData.issuerAlternativeName);
	private static CampoData ian_dnsName= new CampoData("dnsName","2",UbicacionData.issuerAlternativeName);
	
	static
	{
		//Lista de campos procesables
		listaCamposPredefinidos = new ArrayList();
		// Static fields are initialised in source order, so this block must stay after the
		// declarations it adds; placed earlier, it would add nulls. List order matters, because
		// getCampo returns the first entry that matches.
		listaCamposPredefinidos.add(politicaCertificacion);
		listaCamposPredefinidos.add(version);
		listaCamposPredefinidos.add(serialNumber);
		listaCamposPredefinidos.add(sn_countryName);
		listaCamposPredefinidos.add(sn_stateName); 
		listaCamposPredefinidos.add(sn_localityName);
		listaCamposPredefinidos.add(sn_organizationName);
		listaCamposPredefinidos.add(sn_organizationalUnitName);
		listaCamposPredefinidos.add(sn_commonName);
		listaCamposPredefinidos.add(in_countryName);
		listaCamposPredefinidos.add(in_stateName);
		listaCamposPredefinidos.add(in_localityName);
		listaCamposPredefinidos.add(in_organizationName);
		listaCamposPredefinidos.add(in_organizationalUnitName);
		listaCamposPredefinidos.add(in_commonName);
		listaCamposPredefinidos.add(san_rfc822Name);
		listaCamposPredefinidos.add(san_uri);
		listaCamposPredefinidos.add(san_dnsName);
		listaCamposPredefinidos.add(ian_rfc822Name);
		listaCamposPredefinidos.add(ian_uri);
		listaCamposPredefinidos.add(ian_dnsName);
	}
	
	/**
	 * Metodo que devuelve todos los campos de una seccion
	 * @param oidUbicacion
	 * 			OID de la Ubicacion
	 * @return listaCampos
	 * 			Lista con los campos
	 */
	public static ArrayList getCamposUbicacion(String oidUbicacion)
	{
		// Returns copies, so callers can change nombre or oid without touching the predefined
		// list, though the ubicacion objects are still shared. Entries without ubicacion are
		// skipped. A null or unknown oidUbicacion gives an empty list.
		ArrayList listaCampos= new ArrayList();
		for (int i=0;i<listaCamposPredefinidos.size();i++)
		{
			CampoData campo=(CampoData)listaCamposPredefinidos.get(i);
			if ((campo.getUbicacion()!=null)&&(campo.getUbicacion().getOid().equals(oidUbicacion)))
			{
					CampoData campoAux= new CampoData(campo);
					listaCampos.add(campoAux);
			}
		}
		return listaCampos;
	}
	
	/**
	 * Metodo para obtener el campo A partir del campo personalizado
	 * @param nombreCampo
	 * 			Nombre del campo
	 * @param oidCampo
	 * 			OID del campo
	 * @param oidUbicacion
	 * 			OID de la ubicaion
	 * @return CampoData
	 * 			Campo determinado
	 */
	public static CampoData getCampo(String nombreCampo, String oidCampo, String oidUbicacion)
	{
		//		  Comprobar si es un campo predefinido
		for (int i=0;i<listaCamposPredefinidos.size();i++)
		{
			// oidCampo must not be null. The search stops at the first entry, in list order, whose
			// OID and location both match.
			CampoData campo=(CampoData)listaCamposPredefinidos.get(i);
			if (oidCampo.equals(campo.getOid()))
			{
				if (campo.getUbicacion()==null)
				{
					CampoData campoAux= new CampoData(campo);
					UbicacionData ubicacion = UbicacionData.getUbicacion(oidUbicacion);
					campoAux.setUbicacion(ubicacion);
					return campoAux;
				}
				else if (oidUbicacion.equals(campo.getUbicacion().getOid()))
				{
					// This is the shared predefined instance itself, not a copy, so callers must
					// not modify it.
					return campo;
				}
			}
		}
		//		Si no es predefinido el campo hay que devolverlo con la ubicación predeterminada
		UbicacionData ubicacion = UbicacionData.getUbicacion(oidUbicacion);
		CampoData campo = new CampoData(nombreCampo,oidCampo);
		campo.setUbicacion(ubicacion);
		return campo;
	}

	
	/**
	 * Indica si el campo es la Version
	 * @return
	 * 		true si es la version, false en cualquier otro caso.
	 */
	public boolean isVersion()
	{
		return VERSION.equals(oid);
	}
	
	/**
	 * Indica si el campo es el Número de Serie
	 * @return
	 * 		true si es el Número de Serie, false en cualquier otro caso.
	 */
	public boolean isSerialNumber()
	{
		return SERIAL_NUMBER.equals(oid);
	}


	/**
	 * Colocar el Nombre
	 * @param nombre
	 * 			Nombre
	 */
	public void setNombre(String nombre)
	{
		this.nombre=nombre;
	}
	
	/**
	 * Obtener el nombre
	 * @return Nombre
	 * 				Nombre
	 */
	public String getNombre()
	{
		return nombre;
	}

	/**
	 * Colocar el OID del Campo
	 * @param oid
	 * 			OID del campo
	 */
	public void setOid(String oid)
	{
		this.oid=oid;
	}	
	
	/**
	 * Obtiene el OID del Campo
	 * @return OID
	 * 				OID del campo
	 */
	public String getOid()
	{
		return oid;
	}	
	
	/**
	 * Coloca la ubicacion del campo
	 * @param ubicacion
	 * 			Ubicación del campo
	 */
	public void setUbicacion(UbicacionData ubicacion)
	{
		this.ubicacion=ubicacion;
	}	
	

	/**
	 * Obtiene la ubicacion del Campo
	 * @return UbicacionData
	 * 				Ubicación del campo
	 */
	public UbicacionData getUbicacion()
	{
		return ubicacion;
	}	
	

	/** 
	 * Obtiene el codigo para componer un LOV con el clasico select....option.
	 */
	public final String getCodigoLOV()
	{
		return oid;
	}
	
	/**
	 * Obtiene el valor para componer un LOV con el clasico select....option.
	 * Se devuelve el nombre del campo
	 */
	public final String getValorLOV()
	{
		return nombre;
	}
	
	/**
	 * Comprueba si dos campos son iguales
	 */
	public boolean equals(Object o)
	{
		if (o instanceof CampoData)
		{
			CampoData campo= (CampoData) o;
			// Only the OID is compared, so the subject and issuer "C" entries are equal to each
			// other even though their locations differ.
			return (oid==null) ? (campo.oid==null) : oid.equals(campo.oid);
		}
		else
			return false;
	}	

}
