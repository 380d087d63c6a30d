package es.bralera.signatura.test.impl.signature.remote.pdf;

import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.impl.CAIBSigner;
import es.bralera.signatura.provider.impl.common.AbstractSigner;
import es.bralera.signatura.test.core.DynamicQueryResolver;
import es.bralera.signatura.test.core.ExecutionData;
import es.bralera.signatura.test.core.ExecutionDataParseException;
import es.bralera.signatura.test.core.ExecutionDirector;
import es.bralera.signatura.test.impl.signature.data.PDFSingleSignatureExecutionData;
import es.bralera.signatura.test.impl.signature.data.SingleSignatureExecutionData;
import es.bralera.signatura.test.impl.signature.local.cms.GoodCMSSignatureExecution;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Signs a PDF document (stamp at the bottom of the last page) through the signing API. The signed
 * PDF is the result: verified on the server by the remote verification class of the data, or
 * without one uploaded to the monitor, where it can be downloaded and checked.
 */
public class GoodPDFSignatureExecution extends GoodCMSSignatureExecution {

	private static final long serialVersionUID = 1L;

	public GoodPDFSignatureExecution(String name, String description) {
		super(name, description);
	}

	public ExecutionData parseData(ExecutionDirector executionDirector, Node item) throws ExecutionDataParseException {
		configURL = executionDirector.getConfigURL();
		PDFSingleSignatureExecutionData d = new PDFSingleSignatureExecutionData();
		d.parseData(executionDirector, item);
		return d;
	}

	protected Object sign(CAIBSigner signer, SingleSignatureExecutionData data, Map globalVariables)
			throws IOException, SignatureException {
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		InputStream in = openDocument(data, globalVariables);
		try {
			// Certificate name, password and content type may hold placeholders, which are
			// resolved against globalVariables on every signing.
			signer.signPDF(in, signed, DynamicQueryResolver.resolveString(data.getCertificateName(), globalVariables),
					DynamicQueryResolver.resolveString(data.getPassword(), globalVariables),
					DynamicQueryResolver.resolveString(data.getContentType(), globalVariables), null,
					AbstractSigner.PDF_SIGN_POSITION_BOTTOM);
		} finally {
			// Closing in finally releases the source document even when signing throws; the
			// in-memory output needs no close.
			in.close();
		}
		return signed.toByteArray();
	}

	/**
	 * -2 (verified on the server) with a remote verification class, else -1 (uploaded) for a signed
	 * PDF and 0 for a failed signing.
	 */
	public int verify(Map globalVariables) {
		String verifier = getData().getRemoteVerificationClassName();
		if (verifier != null && verifier.length() > 0) {
			// With a remote verifier the result is not inspected: -2 leaves the decision to the
			// server even if signing failed.
			return -2;
		}
		// Any result that is not a byte array, null included, scores 0.
		return (getResult() instanceof byte[]) ? -1 : 0;
	}

	public String getResultContentType() {
		return "application/pdf"; //$NON-NLS-1$
	}
}
