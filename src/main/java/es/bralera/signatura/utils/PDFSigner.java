/*
 * Plain data holder, filled in through setters, for one signature found in a PDF: its PKCS#7 bytes
 * plus the file offsets and identifiers of the object holding it. Only the PKCS#7 and the offsets
 * of its hex text have getters.
 */
package es.bralera.signatura.utils;

/**
 * Firma encontrada en un PDF: su PKCS#7 y las posiciones en el fichero de su objeto y de su
 * contenido en hexadecimal.
 */
public class PDFSigner {

	private byte[] pkcs7;
	/**
	 * These bound the hex text of the PKCS#7 and are kept apart from the bounds of the whole
	 * object, which are set separately.
	 */
	private int hex_encoded_pkcs7_startOffset;
	private int hex_encoded_pkcs7_endOffset;
	private int objectStartOffset;
	private int objectEndOffset;
	private int objectNumber;
	private int objectSubnumber;

	public byte[] getPkcs7() {
		return pkcs7;
	}

	public void setPkcs7(byte[] pkcs7) {
		this.pkcs7 = pkcs7;
	}

	public int getHex_encoded_pkcs7_startOffset() {
		return hex_encoded_pkcs7_startOffset;
	}

	public void setHex_encoded_pkcs7_startOffset(int hex_encoded_pkcs7_startOffset) {
		this.hex_encoded_pkcs7_startOffset = hex_encoded_pkcs7_startOffset;
	}

	public int getHex_encoded_pkcs7_endOffset() {
		return hex_encoded_pkcs7_endOffset;
	}

	public void setHex_encoded_pkcs7_endOffset(int hex_encoded_pkcs7_endOffset) {
		this.hex_encoded_pkcs7_endOffset = hex_encoded_pkcs7_endOffset;
	}

	public void setObjectStartOffset(int objectStartOffset) {
		this.objectStartOffset = objectStartOffset;
	}

	public void setObjectEndOffset(int objectEndOffset) {
		this.objectEndOffset = objectEndOffset;
	}

	public void setObjectNumber(int objectNumber) {
		this.objectNumber = objectNumber;
	}

	public void setObjectSubnumber(int objectSubnumber) {
		this.objectSubnumber = objectSubnumber;
	}
}
