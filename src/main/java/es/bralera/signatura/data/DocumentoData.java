package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BuilderInterface;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Value Object que encapsula la información relacionada con la tabla SGC_DOCUME.
 * @see es.bralera.signatura.data.DataAdapter
 * @see es.bralera.signatura.daos.DocumentoDAO
 */
public final class DocumentoData extends DataAdapter {
	/**
	 * isNuevo treats id 0 as a new document. getCodigoLOV renders the id in decimal.
	 */
	private int id;
	private int idAplicacion;
	private int idTitpoDocumento;
	private int idPoliticaCustodia;
	private int versionJerarquiaFirmas;
	private String nombre;
	private String nombreAnterior;
	/**
	 * bytes is the content hashed by generateDigest. It is held by reference, so later changes the
	 * caller makes to the array show through here.
	 */
	private byte[] bytes;
	private byte[] bytesAnterior;
	private String codigoExterno;
	private String codigoExternoTipoDocumento;
	private Timestamp fechaSellado;
	private Timestamp fechaCreacion;
	private Timestamp fechaEliminacion;
	private Timestamp fechaUltimoSellado;
	private Timestamp fechaUltimoArchivado;
	private Timestamp fechaUltimaCustodia;
	private String rutaFichero;
	private String nombreAplicacion;
	private String nombreTipoDocumento;
	private Timestamp fechaPurgado;
	// Propiedades de la última custodia.
	private int ultimaVersionJerarquiaCustodia;
	private boolean firmado;
	private int idPoliticaCustodiaUltimaCustodia;
	private int codigoCustodia;
	private boolean caducado = false;

	/**
	 * Index 0 holds level 1. See getFirmantes(int) for the mapping.
	 */
	private FirmanteListadoData[] firmantes;
	
	private int nivelFirma;
	private String clase;

	public static String SMIME = "SMIME";
	public static String SIN_FIRMAR = "SIN_FIRMAR";
	public static String PDF_FIRMADO = "PDF_FIRMADO";
	public static String XADES = "XADES";

	private BuilderInterface builder;

	/**
	 * Instancia vacía del objeto. Se usa como parte del patrón "Null Object"
	 */
	public static final DocumentoData instanciaVacia = new DocumentoData();
	/**
	 * Obtiene la instancia vacía del objeto
	 * @return DocumentoData instancia vacía
	 */
	public static final DocumentoData getInstanciaVacia() {
		// The same shared instance is returned on every call. Setters invoked on it change what
		// every other caller of getInstanciaVacia sees.
		return DocumentoData.instanciaVacia;
	}	
	/**
	 * Identificador de un documento.
	 * @param newId Identificador de un documento.
	 */
	public final void setId(int newId) {
		this.id = newId;
	}
	/**
	 * Obtiene el identificador de un documento.	 * @return Identificador de un documento.
	 */
	public final int getId() {
		return this.id;
	}

	/**
	 * Identificador de la Aplicación.
	 * @param newIdAplicacion Identificador de la Aplicación.
	 */
	public final void setIdAplicacion(int newIdAplicacion) {
		this.idAplicacion = newIdAplicacion;
	}
	/**
	 * Obtiene el identificador de la Aplicación.
	 * @return Identificador de la Aplicación.
	 */
	public final int getIdAplicacion() {
		return this.idAplicacion;
	}

	/**
	 * Identificador del tipo de documento.
	 * @param newIdTitpoDocumento Identificador del tipo de documento.
	 */
	public final void setIdTitpoDocumento(int newIdTitpoDocumento) {
		this.idTitpoDocumento = newIdTitpoDocumento;
	}
	/**
	 * Obtiene el identificador del tipo de documento.	 * @return Identificador del tipo de documento.
	 */
	public final int getIdTitpoDocumento() {
		return this.idTitpoDocumento;
	}

	/**
	 * Identificador de la política asociada al documento para su custodia.
	 * @param newIdPoliticaCustodia Identificador de la política asociada al documento para su custodia.
	 */
	public final void setIdPoliticaCustodia(int newIdPoliticaCustodia) {
		this.idPoliticaCustodia = newIdPoliticaCustodia;
	}
	/**
	 * Obtiene Identificador de la política asociada al documento para su custodia.	 * @return Identificador de la política asociada al documento para su custodia.
	 */
	public final int getIdPoliticaCustodia() {
		return this.idPoliticaCustodia;
	}

	/**
	 * Identificador de la versión de los criterios que han regido para determinar el árbol de firmas.
	 * @param version Identificador de la versión de los criterios que han regido para determinar el árbol de firmas.*/
	public void setVersionJerarquiaFirmas(int version) {
		this.versionJerarquiaFirmas = version;
	}
	/**
	 * Operación para obtener el valor de la versionJerarquiaFirmas
	 * @return valor de la versionJerarquiaFirmas
	 */
	public int getVersionJerarquiaFirmas() {
		return this.versionJerarquiaFirmas;
	}

	/**
	 * Nombre del documento.
	 * @param newNombre Nombre del documento.
	 */
	public final void setNombre(String newNombre) {
		this.nombre = newNombre;
	}
	/**
	 * Obtiene el Nombre del documento.	 * @return Nombre del documento.
	 */
	public final String getNombre() {
		// The field passes through BitCadena.NVL with CADENA_VACIA. Both equals and getValorLOV
		// call methods on this result.
		return BitCadena.NVL(this.nombre, BitCadena.CADENA_VACIA);
	}
	public void setNombreAnterior(String nombreAnterior) {
		this.nombreAnterior = nombreAnterior;
	}
	public String getNombreAnterior() {
		// Unlike getNombre, there is no fallback here, so this may return null.
		return nombreAnterior;
	}
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
	public byte[] getBytes() {
		// Returned by reference with no copy, like the array given to setBytes.
		return bytes;
	}
	public void setBytesAnterior(byte[] bytesAnterior) {
		this.bytesAnterior = bytesAnterior;
	}

	public byte[] getBytesAnterior() {
		return bytesAnterior;
	}
	
	/**
	 * Código o identificador del documento en el sistema externo.
	 * @param newCodigoCustodia Código o identificador del documento en el sistema externo.
	 */
	public final void setCodigoExterno(String newCodigoCustodia) {
		this.codigoExterno = newCodigoCustodia;
	}
	/**
	 * Obtiene el Código o identificador del documento en el sistema externo.	 * @return Código o identificador del documento en el sistema externo.
	 */
	public final String getCodigoExterno() {
		return BitCadena.NVL(this.codigoExterno, BitCadena.CADENA_VACIA);
	}

	/**
	 * Código o identificador del tipo del documento asociado en el sistema externo.
	 * @param newCodigoCustodiaTipoDocumento Código o identificador del tipo del documento asociado en el sistema externo.
	 */
	public final void setCodigoExternoTipoDocumento(String newCodigoCustodiaTipoDocumento) {
		this.codigoExternoTipoDocumento = newCodigoCustodiaTipoDocumento;
	}
	/**
	 * Obtiene el Código o identificador del tipo del documento asociado en el sistema externo.	 * @return Código o identificador del tipo del documento asociado en el sistema externo.
	 */ 
	public final String getCodigoExternoTipoDocumento() {
		return BitCadena.NVL(this.codigoExternoTipoDocumento, BitCadena.CADENA_VACIA);
	}

	/**
	 * Fecha en la que se ha sellado el documento (con fecha válida y OCSP).
	 * @param newFechaSellado Fecha en la que se ha sellado el documento (con fecha válida y OCSP).
	 */
	public final void setFechaSellado(Timestamp newFechaSellado) {
		this.fechaSellado = newFechaSellado;
	}
	/**
	 * Obtiene la fecha en la que se ha sellado el documento (con fecha válida y OCSP).	 * @return Fecha en la que se ha sellado el documento (con fecha válida y OCSP).
	 */
	public final Timestamp getFechaSellado() {
		return this.fechaSellado;
	}

	/**
	 * Fecha en la que se ha guardado el documento en los archivos de custodia.
	 * @param newFechaCreacion Fecha en la que se ha guardado el documento en los archivos de custodia.
	 */
	public final void setFechaCreacion(Timestamp newFechaCreacion) {
		this.fechaCreacion = newFechaCreacion;
	}
	/**
	 * Obtiene la fecha en la que se ha guardado el documento en los archivos de custodia.	 * @return Fecha en la que se ha guardado el documento en los archivos de custodia.
	 */
	public final Timestamp getFechaCreacion() {
		return this.fechaCreacion;
	}

	/**
	 * Fecha en la que se ha eliminado el documento.
	 * @param newFechaEliminacion Fecha en la que se ha eliminado el documento.
	 */
	public final void setFechaEliminacion(Timestamp newFechaEliminacion) {
		this.fechaEliminacion = newFechaEliminacion;
	}
	/**
	 * Obtiene la fecha en la que se ha eliminado el documento.	 * @return Fecha en la que se ha eliminado el documento.
	 */
	public final Timestamp getFechaEliminacion() {
		return this.fechaEliminacion;
	}

	/**
	 * Ruta completa del directorio del fichero binario pdf3 asociado al documento en el sistema externo.
	 * @param newRutaFichero Ruta completa del directorio del fichero binario pdf3 asociado al documento en el sistema externo.
	 */
	public final void setRutaFichero(String newRutaFichero) {
		this.rutaFichero = newRutaFichero;
	}
	/**
	 * Obtiene la ruta completa del directorio del fichero binario pdf3 asociado al documento en el sistema externo.	 * @return Ruta completa del directorio del fichero binario pdf3 asociado al documento en el sistema externo.
	 */
	public final String getRutaFichero() {
		return BitCadena.NVL(this.rutaFichero, BitCadena.CADENA_VACIA);
	}

	/**
	 * Nombre de la aplicación.
	 * @param newNombreAplicacion Nombre de la aplicación.
	 */
	public final void setNombreAplicacion(String newNombreAplicacion) {
		this.nombreAplicacion = newNombreAplicacion;
	}
	/**
	 * Obtiene el Nombre de la aplicación.	 * @return Nombre de la aplicación.
	 */
	public final String getNombreAplicacion() {
		return BitCadena.NVL(this.nombreAplicacion, BitCadena.CADENA_VACIA);
	}

	/**
	 * Nombre del tipo de documento asociado al documento.
	 * @param newNombreTipoDocumento Nombre del tipo de documento asociado al documento.
	 */
	public final void setNombreTipoDocumento(String newNombreTipoDocumento) {
		this.nombreTipoDocumento = newNombreTipoDocumento;
	}
	/**
	 * Obtiene el Nombre del tipo de documento asociado al documento.	 * @return Nombre del tipo de documento asociado al documento.
	 */
	public final String getNombreTipoDocumento() {
		return BitCadena.NVL(this.nombreTipoDocumento, BitCadena.CADENA_VACIA);
	}
	
	/**
	 * Fecha en la que se ha purgado el documento.
	 * @param newFechaPurgado Fecha en la que se ha purgado el documento.
	 */
	public final void setFechaPurgado(Timestamp newFechaPurgado) {
		this.fechaPurgado = newFechaPurgado;
	}
	/**
	 * Obtiene la fecha en la que se ha purgado el documento.	 * @return Fecha en la que se ha purgado el documento.
	 */
	public final Timestamp getFechaPurgado() {
		return this.fechaPurgado;
	}

	/**
	 * Operación para establecer el valor de la fechaUltimoSellado
	 * @param fechaUltimoSellado nuevo valor de la fechaUltimoSellado
	 */
	public void setFechaUltimoSellado(Timestamp fechaUltimoSellado) {
		this.fechaUltimoSellado = fechaUltimoSellado;
	}
	/**
	 * Operación para obtener el valor de la fechaUltimoSellado
	 * @return valor de la fechaUltimoSellado
	 */
	public Timestamp getFechaUltimoSellado() {
		return this.fechaUltimoSellado;
	}
	/**
	 * Operación para establecer el valor de la fechaUltimoArchivado
	 * @param fechaUltimoArchivado nuevo valor de la fechaUltimoArchivado
	 */
	public void setFechaUltimoArchivado(Timestamp fechaUltimoArchivado) {
		this.fechaUltimoArchivado = fechaUltimoArchivado;
	}
	/**
	 * Operación para obtener el valor de la fechaUltimoArchivado
	 * @return valor de la fechaUltimoArchivado
	 */
	public Timestamp getFechaUltimoArchivado(){
		return this.fechaUltimoArchivado;
	}

	/**
	 * Operación para establecer el valor de la fechaUltimaCustodia
	 * @param fechaUltimaCustodia nuevo valor de la fechaUltimaCustodia
	 */
	public void setFechaUltimaCustodia(Timestamp fechaUltimaCustodia) {
		this.fechaUltimaCustodia = fechaUltimaCustodia;
	}

	/**
	 * Operación para obtener el valor de la fechaUltimaCustodia
	 * @return valor de la fechaUltimaCustodia
	 */
	public Timestamp getFechaUltimaCustodia() {
		return this.fechaUltimaCustodia;
	}
	
	// Propiedades de la última custodia.
	
	/**
     * Version de la jerarquía de firma de la última custodia.
     * @param newUltimaVersionJerarquiaCustodia Version de la jerarquía de firma de la última custodia.
     */
    public final void setUltimaVersionJerarquiaCustodia(int newUltimaVersionJerarquiaCustodia) {
		this.ultimaVersionJerarquiaCustodia = newUltimaVersionJerarquiaCustodia;
	}
	/**
	 * Obtiene el la Version de la jerarquía de firma de la última custodia.	 * @return Version de la jerarquía de firma de la última custodia.
	 */
	public final int getUltimaVersionJerarquiaCustodia() {
		return this.ultimaVersionJerarquiaCustodia;
	}

	/**
	 * Identificador de la política de la última custodia.
	 * @param newIdPoliticaCustodiaUltimaCustodia Identificador de la política de la última custodia.
	 */
	public final void setIdPoliticaCustodiaUltimaCustodia(int newIdPoliticaCustodiaUltimaCustodia) {
		this.idPoliticaCustodiaUltimaCustodia = newIdPoliticaCustodiaUltimaCustodia;
	}
	/**
	 * Obtiene el Identificador de la política de la última custodia.	 * @return Identificador de la política de la última custodia.
	 */
	public final int getIdPoliticaCustodiaUltimaCustodia() {
		return this.idPoliticaCustodiaUltimaCustodia;
	}

	/**
	 * Operación para indicar si un documento está firmado o no
	 * @param firmado true si el documento está firmado
	 */
	public void setFirmado(boolean firmado){
		this.firmado = firmado;
	}

	/**
	 * Operación que devuelve si un documento está firmado o no
	 * @return true si el documento está firmado
	 */
	public boolean isFirmado(){
		return firmado;
	}

	/**
	 * Operación para saber si el documento es nuevo
	 * @return true si es nuevo el documento
	 */
	public boolean isNuevo() {
		// Any id other than 0, negatives included, counts as an existing document.
		return (this.id == 0);
	}
	
	/**
	 * Mandatario.
	 * @param newFirmantes Mandatario.
	 */
	public final void setFirmantes(FirmanteListadoData[] newFirmantes) {
		// The array is stored as passed. Its index order is the level order read by
		// getFirmantes(int).
		this.firmantes = newFirmantes;
	}
	/**
	 * Obtiene el mandatario.	 *
	 * @return Mandatario.
	 */
	public final FirmanteListadoData[] getFirmantes() {
		return this.firmantes;
	}
	/**
	 * Obtiene el mandatario en un nivel concreto.
	 * @param nivel Nivel de mandatarios solicitado.
	 * @return Mandatario en el nivel solicitado.
	 */
	public final FirmanteListadoData getFirmantes(int nivel) {
		FirmanteListadoData retorno = null;
		// nivel is 1-based. With three firmantes, nivel 1 gives firmantes[0], nivel 3 gives
		// firmantes[2] and nivel 4 gives null. Null firmantes also gives null. Only the upper
		// bound is checked, so nivel 0 or below throws ArrayIndexOutOfBoundsException.
		if ((this.firmantes != null) && (nivel <= this.firmantes.length)) {
			retorno = this.firmantes[nivel - 1];
		}
		return retorno;
	}
	
	/**
	 * Obtiene el número máximo de niveles que hay en el documento.
	 * @return la cantidad de niveles de los firmantes
	 */
	public int getMaximoNivelFirmantes(){
	  // Null firmantes counts as 0 levels. Otherwise this is the highest nivel that
	  // getFirmantes(int) accepts.
	  if(this.firmantes==null)
	    return 0;
	  return this.firmantes.length;
	}
	

	/**
	 * Operación para establecer el nivel de firma
	 * @param nivelFirma nivel de firma del documento
	 */
	public void setNivelFirma(int nivelFirma) {
		this.nivelFirma = nivelFirma;
	}
	public int getNivelFirma() {
		return nivelFirma;
	}
	public void setClase(String clase) {
		this.clase = clase;
	}
	public String getClase() {
		return clase;
	}
	
	/**
	 * Calcula el resumen de los bytes del documento con el proveedor BC.
	 * @param algoritmo Nombre del algoritmo de resumen.
	 * @return Resumen calculado.
	 */
	public byte[] generateDigest(String algoritmo) throws NoSuchProviderException, NoSuchAlgorithmException{
		// The provider is looked up by the name "BC" (Bouncy Castle). It must be registered in
		// java.security.Security before this call, or NoSuchProviderException is thrown. A fresh
		// MessageDigest is created per call, so no state carries over between calls.
		MessageDigest digester = MessageDigest.getInstance(algoritmo, "BC");
		// bytes must be set, because MessageDigest.update with a null array throws
		// NullPointerException.
		digester.update(getBytes());
		// The length depends on the algorithm. For example, "SHA-256" gives 32 bytes and "SHA-1"
		// gives 20.
		return digester.digest();
	}
	
	/**
	 * Obtiene el Código o identificador del dato.
	 * Es un método que se utiliza en la presentación de listas desplegables.
	 * @return String con valor del código.
	 */
	public final String getCodigoLOV() {
		// The code is the id in decimal. For example, id 7 gives "7".
		return Integer.toString(this.getId());
	}
	/**
	 * Obtiene el Valor o etiqueta del dato. 
	 * Es un método que se utiliza en la presentación de listas desplegables.
	 * @return String con valor de la etiqueta.
	 */
	public final String getValorLOV() {
		return this.getNombre();
	}
		
	/**
	 * Comparador de objetos. Utiliza el operador .equals en cada una de las propiedades.
	 * @param obj DocumentoData a comparar.
	 * @return <code>true</code> si el objeto pasado y el propio son iguales.
	 */
	public final boolean equals(Object obj) {
    	boolean esIgual = false;
		DocumentoData doc = null;
		// A null argument or an object of another class gives false.
		if ((obj != null) && (obj instanceof DocumentoData)) {
        	doc = (DocumentoData) obj;
        	// Each date compared here (fechaSellado, fechaCreacion, fechaEliminacion,
        	// fechaPurgado) and firmantes may be null; two nulls count as equal. firmantes is
        	// compared element by element with Arrays.equals.
        	// versionJerarquiaFirmas, bytes, clase, nivelFirma and the last-custodia fields are
        	// not compared.
        	esIgual = ((this.getId() == doc.getId()) &&
					   (this.getIdAplicacion() == doc.getIdAplicacion()) &&
					   (this.getIdTitpoDocumento() == doc.getIdTitpoDocumento()) &&
					   (this.getIdPoliticaCustodia() == doc.getIdPoliticaCustodia()) &&
					   (this.getNombre().equals(doc.getNombre())) &&
					   (this.getCodigoExterno().equals(doc.getCodigoExterno())) &&
					   (iguales(this.getFechaSellado(), doc.getFechaSellado())) &&
					   (iguales(this.getFechaCreacion(), doc.getFechaCreacion())) &&
					   (iguales(this.getFechaEliminacion(), doc.getFechaEliminacion())) &&
					   (this.getRutaFichero().equals(doc.getRutaFichero())) &&
					   (this.getNombreAplicacion().equals(doc.getNombreAplicacion())) &&
					   (this.getNombreTipoDocumento().equals(doc.getNombreTipoDocumento())) &&
					   (iguales(this.getFechaPurgado(), doc.getFechaPurgado())) &&
					   (Arrays.equals(this.getFirmantes(), doc.getFirmantes())));
        }
        return esIgual;
	}

	private static boolean iguales(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
	
	/**
	 * Método toString.
	 * @return Representación en formato cadena de todas las propiedades del objeto.
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		try {
			// Any exception from BitCadena.doToString is caught, so toString never throws and the
			// caller gets the fixed text instead.
			return BitCadena.doToString(this);
		} catch (Exception e) {
			return "(DocumentoData) Error en toString()";
		}
	}

    /**
     * Operación para obtener el valor de la codigoCustodia
     * @return valor de la codigoCustodia
     */
    public int getCodigoCustodia() {
        return codigoCustodia;
    }

    /**
     * Operación para establecer el valor de la codigoCustodia
     * @param codigoCustodia nuevo valor de la codigoCustodia
     */
    public void setCodigoCustodia(int codigoCustodia) {
        this.codigoCustodia = codigoCustodia;
    }

    /**
     * Operación para obtener el valor de la caducado
     * @return valor de la caducado
     */
    public boolean isCaducado() {
        return caducado;
    }

    /**
     * Operación para establecer el valor de la caducado
     * @param caducado nuevo valor de la caducado
     */
    public void setCaducado(boolean caducado) {
        this.caducado = caducado;
    }

    /**
     * Operación para obtener el valor de la builder
     * @return valor de la builder
     */
    public BuilderInterface getBuilder() {
        return builder;
    }

    /**
     * Operación para establecer el valor de la builder
     * @param builder nuevo valor de la builder
     */
    public void setBuilder(BuilderInterface builder) {
        this.builder = builder;
    }

}
