package es.bralera.signatura.test.impl.signature.local.cms;

import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.impl.CAIBSigner;
import es.bralera.signatura.impl.SignaturaProperties;
import es.bralera.signatura.test.core.DynamicQueryResolver;
import es.bralera.signatura.test.core.Execution;
import es.bralera.signatura.test.core.ExecutionData;
import es.bralera.signatura.test.core.ExecutionDataParseException;
import es.bralera.signatura.test.core.ExecutionDirector;
import es.bralera.signatura.test.impl.signature.data.SingleSignatureExecutionData;
import es.bralera.signatura.test.privileged.utils.SignatureTestUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Signs a document (CMS detached signature) through the signing API and checks the signature
 * against the document. The document URL may be relative to the configuration; the API properties
 * of the data (name=value lines) override signatura.properties during the run, and the providers
 * named in unactiveproviders are left out. A SignatureException of the signing is the result too.
 */
public class GoodCMSSignatureExecution extends Execution {

	private static final long serialVersionUID = 1L;

	/**
	 * URL of the configuration, against which relative document URLs are resolved.
	 */
	protected String configURL = null;

	public GoodCMSSignatureExecution(String name, String description) {
		super(name, description);
	}

	public ExecutionData parseData(ExecutionDirector executionDirector, Node item) throws ExecutionDataParseException {
		// Captured at parse time, so setConfigURL must come before parseXML.
		configURL = executionDirector.getConfigURL();
		SingleSignatureExecutionData d = new SingleSignatureExecutionData();
		d.parseData(executionDirector, item);
		return d;
	}

	public void execute(Map globalVariables) throws Exception {
		SingleSignatureExecutionData data = (SingleSignatureExecutionData) getData();
		// Saved so the unactive provider list can be put back after the run. The default is an
		// empty string.
		String unactive = System.getProperty("es.bralera.provider.unactive", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Map previous = setApiProperties(DynamicQueryResolver.resolveString(data.getProperties(), globalVariables));
		SignatureTestUtils.setUnactiveProviders(DynamicQueryResolver.resolveString(data.getUnactiveProviders(), globalVariables));
		try {
			setResult(sign(new CAIBSigner(), data, globalVariables));
		} catch (SignatureException e) {
			e.printStackTrace();
			// Only SignatureException becomes the result. Other exceptions propagate, and the
			// director leaves the status at 2.
			setResult(e);
		} finally {
			SignatureTestUtils.setUnactiveProviders(unactive);
			restoreApiProperties(previous);
		}
	}

	/**
	 * Signs the document with the certificate of the data.
	 */
	protected Object sign(CAIBSigner signer, SingleSignatureExecutionData data, Map globalVariables)
			throws IOException, SignatureException {
		// The copy is deleted in the finally block whether or not signing succeeds. A failed
		// delete is ignored.
		File document = File.createTempFile("documento", null); //$NON-NLS-1$
		try {
			InputStream in = openDocument(data, globalVariables);
			OutputStream out = new FileOutputStream(document);
			try {
				// InputStream.transferTo needs Java 9 or later.
				in.transferTo(out);
			} finally {
				out.close();
				in.close();
			}
			return signer.sign(document.getPath(),
					DynamicQueryResolver.resolveString(data.getCertificateName(), globalVariables),
					DynamicQueryResolver.resolveString(data.getPassword(), globalVariables),
					DynamicQueryResolver.resolveString(data.getContentType(), globalVariables));
		} finally {
			document.delete();
		}
	}

	/**
	 * 1 when the result is a signature of the document, 0 otherwise.
	 */
	public int verify(Map globalVariables) {
		if (!(getResult() instanceof Signature)) {
			return 0;
		}
		try {
			InputStream in = openDocument((SingleSignatureExecutionData) getData(), globalVariables);
			try {
				// The document is fetched again here, so its URL must still resolve when
				// verification runs.
				return ((Signature) getResult()).verify(in) ? 1 : 0;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	protected InputStream openDocument(SingleSignatureExecutionData data, Map globalVariables) throws IOException {
		// An absolute document URL replaces the base. A relative one such as docs/a.pdf resolves
		// against the configuration's folder.
		return new URL(new URL(configURL), DynamicQueryResolver.resolveString(data.getFileToSignURL(), globalVariables))
				.openStream();
	}

	/**
	 * Sets the properties as system properties of the API (which take precedence over
	 * signatura.properties) and returns their previous values.
	 */
	private Map setApiProperties(String text) throws IOException {
		Properties api = new Properties();
		// Empty text loads no properties, so nothing is changed or restored.
		api.load(new StringReader(text));
		Map previous = new Hashtable();
		Iterator it = api.stringPropertyNames().iterator();
		while (it.hasNext()) {
			String name = SignaturaProperties.SYSTEM_PREFIX + it.next();
			// An absent property is recorded as an empty string.
			previous.put(name, System.getProperty(name, "")); //$NON-NLS-1$
			System.setProperty(name, api.getProperty(name.substring(SignaturaProperties.SYSTEM_PREFIX.length())));
		}
		return previous;
	}

	private void restoreApiProperties(Map previous) {
		Iterator it = previous.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			// An empty saved value is treated as absent, so the property is cleared. A property
			// that was set to the empty string is cleared rather than restored.
			if (((String) entry.getValue()).length() == 0) {
				System.clearProperty((String) entry.getKey());
			} else {
				System.setProperty((String) entry.getKey(), (String) entry.getValue());
			}
		}
	}
}
