package es.bralera.signatura.data;

import java.util.Arrays;

/**
 * Esta clase se utiliza para obtener un listado con los certificados raiz
 */
public final class CertificadoRaizListadoData extends ListadoData
{
	
	/** Array con los nombres de las columnas del listado de certificados raiz. */
	private static String[] textoColumnas = {"CertificadoRaiz"};

	/** Asigna los nombres de las columnas. */
	public static final void setTextoColumnas(String[] newTextoColumnas)
	{
		// Column names are static and shared by every listing of this type. The default is the
		// single column "CertificadoRaiz", and null counts as zero columns.
		textoColumnas = newTextoColumnas;
	}
	
	/** Obtiene los nombres de las columnas. */
	public static final String[] getTextoColumnas()
	{
		return textoColumnas;
	}

	/** Obtiene el numero de columnas del listado. */
	public static final int getNumeroColumnas()
	{
		return (textoColumnas != null) ? textoColumnas.length : 0;
	}
	
	/**
	 * @return
	 * 		Representacion String 
	 */
	public final String toString()
	{
		try
		{
			// A null column array or collection throws here and ends in the fixed message below.
			return "textoColumnas: " + Arrays.asList(getTextoColumnas())
			     + "\nCollection: " + getCollection().toString();
		}
		catch (Exception e)
		{
			return "(CertificadoRaizListadoData) Error en toString()";
		}
	}
}
