package es.bralera.signatura.utils;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Página de destino de una acción con sus parámetros. goUrl hace un forward de la petición,
 * de modo que los atributos de la petición llegan al destino; sin petición, redirige.
 */
public class BitForward {

	/** Ruta del destino dentro del contexto (puede llevar ya parámetros) */
	private String path;
	/** Response */
	private HttpServletResponse response;
	/** Ruta del contexto */
	private String contextPath;
	/** Config del servlet */
	private ServletConfig config;
	/** Request */
	private HttpServletRequest request;
	/** Parámetros añadidos; un valor posterior sustituye al anterior */
	private Map parametros = new LinkedHashMap();

	/**
	 * Constructor
	 * @param path Ruta del destino
	 * @param response Response
	 * @param contextPath Ruta del contexto
	 */
	public BitForward(String path, HttpServletResponse response, String contextPath) {
		this.path = path;
		this.response = response;
		this.contextPath = contextPath;
	}

	/**
	 * Fija la config del servlet, de cuyo contexto se obtiene el RequestDispatcher
	 * @param config Config
	 */
	public void setConfig(ServletConfig config) {
		this.config = config;
	}

	/**
	 * Fija la petición que se reenvía
	 * @param request Request
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Añade un parámetro. Un valor null se envía vacío; un valor posterior sustituye al anterior.
	 * @param nombre Nombre
	 * @param valor Valor
	 */
	public void addParameter(String nombre, String valor) {
		// The map keeps the order of the first put, even when a later value replaces the first.
		parametros.put(nombre, valor);
	}

	/**
	 * Obtiene la ruta con los parámetros
	 * @return Ruta
	 * @throws Exception Excepción genérica
	 */
	private String getUrl() throws Exception {
		// Parameters are encoded in the request's character set, or UTF-8 when there is no request
		// or it has none. Spaces become '+'.
		String codificacion = (request != null) ? request.getCharacterEncoding() : null;
		if (codificacion == null) {
			codificacion = "UTF-8";
		}
		StringBuffer url = new StringBuffer(path);
		// If the path already has a query, the parameters follow with '&': "/x.jsp?a=1" plus b=2
		// gives "/x.jsp?a=1&b=2".
		char separador = (path.indexOf('?') < 0) ? '?' : '&';
		for (Iterator it = parametros.entrySet().iterator(); it.hasNext();) {
			Map.Entry parametro = (Map.Entry) it.next();
			url.append(separador).append(URLEncoder.encode((String) parametro.getKey(), codificacion));
			url.append('=').append(URLEncoder.encode(BitCadena.NVL((String) parametro.getValue(), BitCadena.CADENA_VACIA), codificacion));
			separador = '&';
		}
		return url.toString();
	}

	/**
	 * Va al destino
	 * @throws Exception Excepción genérica
	 */
	public void goUrl() throws Exception {
		String url = getUrl();
		BitLog.debug("BitForward: destino " + url);
		// Without a request the browser is redirected, so request attributes do not reach the
		// destination. The context path is added because the path is relative to the application.
		if (request == null) {
			response.sendRedirect(contextPath + url);
			return;
		}
		// A dispatcher from the ServletContext needs a path starting with "/". The request's
		// dispatcher also accepts paths relative to the current request.
		RequestDispatcher rd = (config != null) ? config.getServletContext().getRequestDispatcher(url)
				: request.getRequestDispatcher(url);
		rd.forward(request, response);
	}
}
