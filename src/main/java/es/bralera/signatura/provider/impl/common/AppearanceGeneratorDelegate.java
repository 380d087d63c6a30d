package es.bralera.signatura.provider.impl.common;

import java.security.cert.X509Certificate;
import java.util.Map;

import com.lowagie.text.pdf.PdfSignatureAppearance;

/**
 * Da el aspecto a una firma PDF (las operaciones signPDFWithAppearanceGeneratorDelegate y
 * certifyDigitalCopyWithAppearanceGeneratorDelegate de los proveedores, que la nombran por su
 * clase). Las implementaciones tienen un constructor público sin argumentos.
 */
public interface AppearanceGeneratorDelegate {

	/**
	 * Prepara el aspecto de la firma antes de firmar: página y rectángulo del sello
	 * (setVisibleSignature; sin él la firma es invisible), sus capas, motivo, lugar...
	 * @param appearance el aspecto de la firma que se va a hacer
	 * @param chain la cadena del certificado firmante
	 * @param parameters los parámetros de la llamada, para el delegado
	 */
	public void generateAppearance(PdfSignatureAppearance appearance, X509Certificate[] chain, Map parameters)
			throws Exception;
}
