/*
 * Checks a PDF signing test that should end with no certificate found: verify returns 1, printing
 * the message, only when the execution's result is a SignatureCertNotFoundException, and 0 when
 * the result is null or any other type, since the failed cast is caught and its stack trace
 * printed.
 */
package es.bralera.signatura.test.impl.signature.local.pdf;

import es.bralera.signatura.api.SignatureCertNotFoundException;
import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.test.impl.signature.remote.pdf.GoodPDFSignatureExecution;

import java.util.Map;

public class CertNotFoundPDFSignatureExecution extends GoodPDFSignatureExecution {

	private static final long serialVersionUID = 1L;
	public CertNotFoundPDFSignatureExecution (String name, String Description) {
		super(name, Description);
	}

	public int verify (Map globalVariables) {
		SignatureException s =null;
		if (getResult() != null) {
			try {
				s = (SignatureCertNotFoundException) getResult();
			} catch (Throwable t) {
				t.printStackTrace();
				return 0;
			}
			System.out.println (s.getMessage());
			return 1;
		} else {
			return 0;
		}
	}
}
