package es.bralera.signatura.utils;

import es.bralera.signatura.data.Data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Ejecutor de una acción del controlador BitController. El controlador lo crea con el
 * constructor sin parámetros en cada petición.
 */
public abstract class BitExecutor {

	/** Constructor */
	public BitExecutor() {
	}

	/**
	 * Ejecuta la acción
	 * @param response HttpServletResponse de la respuesta Http
	 * @param request HttpServletRequest de la petición Http
	 * @param accion Acción del mapeo
	 * @param bean Data con los datos del formulario
	 * @param forward BitForward con la página de destino
	 * @return BitForward la página de destino
	 * @throws Exception en caso de error
	 */
	public abstract BitForward execute(HttpServletResponse response, HttpServletRequest request,
			BitAction accion, Data bean, BitForward forward) throws Exception;
}
