/*
 * Verifies an execution on the server from a posted, serialized
 * RemoteExecutionVerificationRequest. The execution's remote verification class name is resolved
 * against the request's global variables. That class is loaded with this servlet's class loader
 * and built with its no-argument constructor. Its verify result is written as plain text. Any
 * failure along the way is printed and answered with 400 and the exception message.
 */
package es.bralera.signatura.test.monitor;

import es.bralera.signatura.test.core.DynamicQueryResolver;
import es.bralera.signatura.test.core.Execution;
import es.bralera.signatura.test.core.RemoteExecutionVerification;
import es.bralera.signatura.test.core.RemoteExecutionVerificationRequest;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Verifies an execution on the server: the request (a serialized
 * RemoteExecutionVerificationRequest) names, in the execution's data, the
 * RemoteExecutionVerification class that verifies it; the answer is its result (1 ok, 0 wrong,
 * -1 unknown).
 */
public class RemoteVerificationServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			RemoteExecutionVerificationRequest verificationRequest = (RemoteExecutionVerificationRequest) new ObjectInputStream(
					request.getInputStream()).readObject();
			Execution execution = verificationRequest.getExecution();
			// The name is resolved before loading, with the same global variables later passed to
			// verify.
			String className = DynamicQueryResolver.resolveString(execution.getData().getRemoteVerificationClassName(),
					verificationRequest.getGlobalVariables());
			RemoteExecutionVerification verifier = (RemoteExecutionVerification) RemoteVerificationServlet.class
					.getClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
			Integer result = verifier.verify(execution, verificationRequest.getGlobalVariables());
			response.setContentType("text/plain"); //$NON-NLS-1$
			response.getWriter().print(result);
		} catch (Exception e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}
}
