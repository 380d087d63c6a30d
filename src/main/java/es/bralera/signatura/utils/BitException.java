package es.bralera.signatura.utils;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Remote exception with an error code, parameters for the '#' placeholders of per-language
 * messages, the original exception, extra text and an optional coded cause.
 */
public class BitException extends RemoteException {
	private String code = null;
	private String description = null;
	private Hashtable message = null;
	private Vector params = null;
	private Exception e = null;
	private String textoAdicional = null;
	private BitException causa = null;

	private static final char COMODIN_MENSAJES_ERROR = '#';

	/**
	 * Constructor con el código de error
	 */
	public BitException(String codigoError) {
		// The code is also the RemoteException message.
		super(codigoError);
		code = codigoError;
		params = new Vector();
		e = null;
		textoAdicional = "";
	}

	/**
	 * Constructor con el código de error y la excepción
	 */
	public BitException(String codigoError, Exception e, String texto) {
		super(codigoError, e);
		code = codigoError;
		params = new Vector();
		this.e = e;
		textoAdicional = texto;
	}

	/**
	 * Constructor con el código de error, la causa codificada (una de las constantes de
	 * ResultadoValidacionCertificado) y el texto, sin excepción
	 */
	public BitException(String codigoError, BitException causa, String texto) {
		// No original exception is kept, so getException returns null.
		this(codigoError, null, texto, causa);
	}

	/**
	 * Constructor con el código de error, la excepción y la causa
	 */
	public BitException(String codigoError, Exception e, String texto, BitException causa) {
		super(codigoError, e);
		code = codigoError;
		params = new Vector();
		this.e = e;
		textoAdicional = texto;
		this.causa = causa;
	}

	/**
	 * Método que devuelve el mensaje de error. Concretamente:<br>
	 * <ul>
	 * <li> El mensaje de error pasado como string</li>
	 * <li> Se busca la causa original de la excepción y, si en su traza hay
	 * una clase del paquete "es.", se añade el nombre de la excepción, esa
	 * clase y la línea.</li>
	 * </ul>
	 *
	 * @param mensajeInicial mensaje inicial de la excepción
	 * @param th excepción a analizar
	 * @return mensajeInicial + información extra sobre la excepción
	 */
	public static final String getMensajeError(String mensajeInicial, Throwable th) {
		Throwable t = th;

		if (th == null) {
			return mensajeInicial;
		}

		StringBuffer mensajeError = new StringBuffer(mensajeInicial);
		StackTraceElement[] ste;
		StackTraceElement elem;

		// Buscar el causante original
		while (t.getCause() != null) {
			t = t.getCause();
		}

		ste = t.getStackTrace();

		// Buscar un elemento del paquete "es." en el array de elementos Stack
		boolean encontrado = false;

		// Only the first frame of a class under "es." is added, for example "
		// (java.sql.SQLException a es.x.Y linia 42)". With no such frame the message is returned
		// unchanged.
		for (int i = 0; !encontrado && (i < ste.length); i++) {
			elem = ste[i];

			if (elem.getClassName().startsWith("es.")) {
				mensajeError.append(" (");
				mensajeError.append(t.getClass().getName());
				mensajeError.append(" a ");
				mensajeError.append(elem.getClassName());
				mensajeError.append(" linia ");
				mensajeError.append(elem.getLineNumber());
				mensajeError.append(")");
				encontrado = true;
			}
		}

		return mensajeError.toString();
	}

	/**
	 * Añade un parámetro al mensaje de error
	 */
	public void addMessageParam(String p) {
		// Parameters fill the placeholders in the order they were added.
		params.addElement(p);
	}

	/**
	 * Fija la descripción del campo
	 */
	public void setDescription(String descripcion) {
		description = descripcion;
	}

	/**
	 * Obtiene el mensaje de error
	 */
	public Hashtable getMessages() {
		return message;
	}

	/**
	 * Obtiene el código de error
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Obtiene la descripción del campo
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Fija el mensaje
	 */
	public void setMessages(Hashtable mensaje) {
		message = mensaje;
	}

	/**
	 * Obtiene los parámetros del error
	 */
	public Vector getParams() {
		return params;
	}

	/**
	 * Obtiene la excepción
	 */
	public Exception getException() {
		return e;
	}

	/**
	 * Trata el mensaje de error
	 */
	private String fillErrorMessage(String mensaje, Vector params) {
		// A missing message or parameter list gives an empty string.
		if ((mensaje == null) || (params == null)) {
			return "";
		}

		// Mirar cuantos comodines existen. No deben superar el número de parametros
		char[] c = mensaje.toCharArray();

		int contador = 0;

		for (int i = 0; i < c.length; i++) {
			if (c[i] == COMODIN_MENSAJES_ERROR) {
				contador++;
			}
		}

		// With more placeholders than parameters, the message is returned unchanged. Extra
		// parameters are ignored.
		if (contador > params.size()) {
			return mensaje;
		}

		String msg = mensaje;
		int primero = 0;
		int ultimo = msg.length() - 1;

		int index = msg.indexOf(COMODIN_MENSAJES_ERROR);
		int paramIndex = 0; // El parametro actual.

		// Each '#' is replaced by the next parameter; "Falta # en #" with "A", "B" gives "Falta A
		// en B".
		while (index != -1) {
			int longitud = msg.length();
			if (index == primero) {
				if (msg.length() == 1) {
					msg = (String) params.elementAt(paramIndex++);
				} else {
					msg = ((String) params.elementAt(paramIndex++)) + msg.substring(index + 1);
				}
			} else if (index == ultimo) {
				msg = msg.substring(0, index) + ((String) params.elementAt(paramIndex++));
			} else {
				msg = msg.substring(0, index) + ((String) params.elementAt(paramIndex++)) + msg.substring(index + 1, msg.length());
			}

			// The search resumes just past the inserted parameter, since index + 1 + (new length -
			// old length) equals index + its length. A '#' inside a parameter is therefore not
			// taken as a placeholder.
			index = msg.indexOf(COMODIN_MENSAJES_ERROR, index + 1 + msg.length() - longitud);
		}

		return msg;
	}

	/**
	 * Obtiene el mensaje de error en un idioma mediante un identificador
	 */
	public String getMensajeError(String idIdioma) throws Exception {
		// A language with no entry gives an empty string. message is null until setMessages is
		// called, and then this throws NullPointerException.
		return fillErrorMessage((String) message.get(idIdioma), params);
	}

	/**
	 * Obtiene el texto adicional
	 */
	public String getTextoAdicional() {
		return textoAdicional;
	}

	/**
	 * Fija el texto adicional
	 */
	public void setTextoAdicional(String texto) {
		textoAdicional = texto;
	}

	public void setCausa(BitException causa) {
		this.causa = causa;
	}

	public BitException getCausa() {
		return causa;
	}
}
