/*
 * Runs a GreenMail SMTP server on the test server's SMTP port, makes two audit-log writes fail in
 * turn, expects a RemoteException from each, and then checks the two notice mails that arrive. The
 * server is started before the writes and stopped in the finally block.
 */
package es.bralera.signatura.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.bralera.signatura.TestServer;
import es.bralera.signatura.data.LogAdministracionData;
import es.bralera.signatura.data.LogDocumentoData;
import es.bralera.signatura.dominio.Accion;
import es.bralera.signatura.dominio.Elemento;
import es.bralera.signatura.dominio.Operacion;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.rmi.RemoteException;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * El log de auditor&iacute;a: cuando una escritura falla (aqu&iacute; un usuario m&aacute;s largo que
 * su columna), el EJB Log avisa por correo a MAIL_TO a trav&eacute;s de mail/MailSession y devuelve
 * el error.
 */
public class LogBeanIT {

	@Test
	public void unaEscrituraFallidaSeAvisaPorCorreo() throws Exception {
		TestServer server = TestServer.get();
		// GreenMail listens on loopback at server.smtpPort, and it is started before any write so
		// that it is already listening when the EJB sends its notices.
		GreenMail smtp = new GreenMail(new ServerSetup(server.smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			Log log = server.home("Log", LogHome.class).create();
			// new char[101] holds 101 '\0' characters, and replacing them gives a user of 101 'u'
			// characters.
			String usuario = new String(new char[101]).replace('\0', 'u');
			LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_INSERT, Elemento.APLICACION, "Aplicacion LogBeanIT");
			lad.setUsuario(usuario);
			try {
				log.insLogAdministracion(lad);
				// fail() is reached only if no RemoteException is thrown; the empty catch accepts
				// the expected error.
				fail();
			} catch (RemoteException expected) {
			}
			LogDocumentoData ldo = new LogDocumentoData(Accion.CUSTODIA);
			ldo.setUsuario(usuario);
			try {
				log.insLogDocumentos(ldo);
				fail();
			} catch (RemoteException expected) {
			}

			// Waits up to 10000 ms for two messages, one for each failed write; the checks below
			// expect them in call order.
			assertTrue(smtp.waitForIncomingEmail(10000, 2));
			MimeMessage[] correos = smtp.getReceivedMessages();
			assertEquals("Error Sistema Custodia", correos[0].getSubject());
			assertEquals("admin@localhost", correos[0].getAllRecipients()[0].toString());
			assertEquals("signatura@localhost", correos[0].getFrom()[0].toString());
			assertTrue(GreenMailUtil.getBody(correos[0]), GreenMailUtil.getBody(correos[0])
					.contains("Se ha producido un error al insertar en el log de administracion: "));
			// El del log de documentos lleva la traza completa del error
			assertTrue(GreenMailUtil.getBody(correos[1]), GreenMailUtil.getBody(correos[1])
					.contains("Se ha producido un error al insertar en el log de documentos: es.bralera.signatura."));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			smtp.stop();
		}
	}
}
