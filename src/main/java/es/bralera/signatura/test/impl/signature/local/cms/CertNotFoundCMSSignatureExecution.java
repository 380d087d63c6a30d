/*
 * Checks a CMS signing test that should end with no certificate found: verify returns 1 and prints
 * the message only when the execution's result is a SignatureCertNotFoundException; a null result,
 * or one of another type whose cast fails, gives 0.
 */
package es.bralera.signatura.test.impl.signature.local.cms;

import es.bralera.signatura.api.SignatureCertNotFoundException;
import es.bralera.signatura.api.SignatureException;

import java.util.Map;

public class CertNotFoundCMSSignatureExecution extends GoodCMSSignatureExecution {

	private static final long serialVersionUID = 1L;
	public CertNotFoundCMSSignatureExecution (String name, String Description) {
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
