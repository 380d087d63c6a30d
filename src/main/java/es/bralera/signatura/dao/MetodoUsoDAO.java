package es.bralera.signatura.dao;

/**
 * DAO (Data Access Object) para la entidad MetodoUso.
 * 
 */
public final class MetodoUsoDAO {
	
	/**
	 * Esta clase es un singleton.
	 * La instancia se mantiene como un atributo est&aacute;tico.
	 */
	private static MetodoUsoDAO dao = new MetodoUsoDAO();
	
	/**
	 * Constructor privado.
	 */
	private MetodoUsoDAO() {}
	
	/**
	 * Devuelve la instancia de esta clase DAO.
	 * @return la instancia de esta clase DAO.
	 */
	public static MetodoUsoDAO getDAO() { return dao; }

}
