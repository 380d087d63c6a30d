/*
 * Stand-in for the MITyC XAdES library's es.mityc.firmaJava.libreria.utilidades.UtilidadTratarNodo
 * (the library is not served): DOM helpers to find nodes by Id or by name and to canonicalize
 * them (Apache XML Security's canonicalizers).
 */
package es.mityc.firmaJava.libreria.utilidades;

import es.mityc.firmaJava.libreria.xades.CanonicalizationEnum;
import es.mityc.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UtilidadTratarNodo {

	static {
		org.apache.xml.security.Init.init();
	}

	/**
	 * Busca en el documento el elemento cuyo atributo Id (en cualquier espacio de nombres) vale id.
	 * 
	 * @return el primero en orden de documento, o null si no hay ninguno.
	 */
	public static Element getElementById(Document doc, String id) {
		if (doc == null || id == null) {
			return null;
		}
		return buscarPorId(doc.getDocumentElement(), id);
	}

	private static Element buscarPorId(Element elemento, String id) {
		NamedNodeMap atributos = elemento.getAttributes();
		for (int i = 0; i < atributos.getLength(); i++) {
			Attr atributo = (Attr) atributos.item(i);
			String nombre = atributo.getLocalName() != null ? atributo.getLocalName() : atributo.getName();
			if ("Id".equalsIgnoreCase(nombre) && id.equals(atributo.getValue())) {
				return elemento;
			}
		}
		for (Node hijo = elemento.getFirstChild(); hijo != null; hijo = hijo.getNextSibling()) {
			if (hijo.getNodeType() == Node.ELEMENT_NODE) {
				Element encontrado = buscarPorId((Element) hijo, id);
				if (encontrado != null) {
					return encontrado;
				}
			}
		}
		return null;
	}

	/**
	 * Devuelve, en orden de documento, los elementos descendientes de padre con nombre local
	 * nombre hasta profundidad niveles por debajo de el (sus hijos estan en el nivel 1).
	 */
	public static ArrayList<Element> obtenerNodos(Element padre, int profundidad, String nombre) {
		ArrayList<Element> nodos = new ArrayList<Element>();
		buscarPorNombre(padre, profundidad, nombre, nodos);
		return nodos;
	}

	private static void buscarPorNombre(Element padre, int profundidad, String nombre, List<Element> nodos) {
		if (padre == null || profundidad <= 0) {
			return;
		}
		for (Node hijo = padre.getFirstChild(); hijo != null; hijo = hijo.getNextSibling()) {
			if (hijo.getNodeType() == Node.ELEMENT_NODE) {
				if (nombre.equals(hijo.getLocalName())) {
					nodos.add((Element) hijo);
				}
				buscarPorNombre((Element) hijo, profundidad - 1, nombre, nodos);
			}
		}
	}

	/**
	 * Canonicaliza cada nodo (con su subarbol) con el algoritmo indicado y devuelve la
	 * concatenacion de los resultados en el orden de la lista.
	 * 
	 * @throws FirmaXMLError
	 *             si falta algun nodo o no se puede canonicalizar.
	 */
	public static byte[] obtenerByte(List<Element> nodos, CanonicalizationEnum canonicalizacion) throws FirmaXMLError {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			for (Element nodo : nodos) {
				if (nodo == null) {
					throw new FirmaXMLError("No se puede canonicalizar un nodo inexistente");
				}
				bytes.write(Canonicalizer.getInstance(canonicalizacion.getAlgoritmo()).canonicalizeSubtree(nodo));
			}
		} catch (FirmaXMLError fxe) {
			throw fxe;
		} catch (Exception ex) {
			throw new FirmaXMLError("Error canonicalizando nodos: " + ex.getMessage(), ex);
		}
		return bytes.toByteArray();
	}
}
