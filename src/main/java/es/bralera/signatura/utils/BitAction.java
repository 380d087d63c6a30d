package es.bralera.signatura.utils;

/**
 * Acción del controlador BitController: una entrada del fichero de mapeo BitController.properties.
 * Indica el ejecutor, el bean del formulario, la página de destino y el tipo de operación.
 */
public class BitAction {

	/** Nombre de la acción (parámetro accion) */
	private String nombre;
	/** Clase del ejecutor (BitExecutor); null si la acción solo redirige */
	private String executor;
	/** Clase del bean (Data); null si la acción no lo usa */
	private String bean;
	/** Destino del forward; null si la acción escribe ella misma la respuesta */
	private String forward;
	/** Tipo: insert, update o print */
	private String tipo;
	/** Operación (por ejemplo new o commit) */
	private String operation;

	/**
	 * Constructor
	 * @param nombre Nombre de la acción
	 * @param executor Clase del ejecutor
	 * @param bean Clase del bean
	 * @param forward Destino
	 * @param tipo insert, update, print o null
	 * @param operation Operación o null
	 */
	public BitAction(String nombre, String executor, String bean, String forward, String tipo, String operation) {
		// Values are kept as given. tipo and operation may be null, and then isInsert, isUpdate
		// and isPrint all return false.
		this.nombre = nombre;
		this.executor = executor;
		this.bean = bean;
		this.forward = forward;
		this.tipo = tipo;
		this.operation = operation;
	}

	/** @return Nombre de la acción */
	public String getNombre() {
		return nombre;
	}

	/** @return Clase del ejecutor */
	public String getExecutor() {
		return executor;
	}

	/** @return Clase del bean */
	public String getBean() {
		return bean;
	}

	/** @return Destino del forward */
	public String getForward() {
		return forward;
	}

	/** @return Si la acción es de alta */
	public boolean isInsert() {
		// The literal comes first so a null tipo gives false instead of a NullPointerException.
		// The match is case-sensitive, so "Insert" is not an insert.
		return "insert".equals(tipo);
	}

	/** @return Si la acción es de modificación */
	public boolean isUpdate() {
		return "update".equals(tipo);
	}

	/** @return Si la acción es de impresión */
	public boolean isPrint() {
		return "print".equals(tipo);
	}

	/** @return Operación de la acción */
	public String getOperation() {
		return operation;
	}
}
