/*
 * Stand-in for the MITyC XAdES library's es.mityc.firmaJava.libreria.xades.ResultadoValidacion
 * (the library is not served): the result of validating one signature of a document.
 */
package es.mityc.firmaJava.libreria.xades;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class ResultadoValidacion {

	private final Document doc;
	private final DatosFirma datosFirma;
	private final boolean validate;
	private final ResultadoEnum resultado;
	private final ArrayList<ResultadoValidacion> contrafirmadoPor = new ArrayList<ResultadoValidacion>();

	ResultadoValidacion(Document doc, DatosFirma datosFirma, boolean validate, ResultadoEnum resultado) {
		this.doc = doc;
		this.datosFirma = datosFirma;
		this.validate = validate;
		this.resultado = resultado;
	}

	/** true si se pudo llevar a cabo la validacion de la firma. */
	public boolean isValidate() {
		return validate;
	}

	/** VALID solo si la firma, su certificado de firma y sus sellos de tiempo verifican. */
	public ResultadoEnum getResultado() {
		return resultado;
	}

	public DatosFirma getDatosFirma() {
		return datosFirma;
	}

	/** Firmas (CounterSignature) que contrafirman a esta; vacia si ninguna la contrafirma. */
	public ArrayList<ResultadoValidacion> getContrafirmadoPor() {
		return contrafirmadoPor;
	}

	/** Documento DOM validado, en el que estan los nodos de la firma. */
	public Document getDoc() {
		return doc;
	}
}
