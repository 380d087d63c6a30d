/*
 * Session bean that writes administration and document log records through their DAOs. When a
 * write fails, it e-mails an error report and then throws LogException. ejbCreate fills the
 * sender, recipient and mail-session fields, and enviarEmailError relies on all three. The two
 * insert methods match those declared in Log. LogException is an unchecked EJBException, so
 * callers are not forced to catch it.
 */
package es.bralera.signatura.ejb;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.dao.LogAdministracionDAO;
import es.bralera.signatura.dao.LogDocumentoDAO;
import es.bralera.signatura.data.LogAdministracionData;
import es.bralera.signatura.data.LogDocumentoData;
import es.bralera.signatura.error.LogException;
import es.bralera.signatura.utils.BitLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;

public class LogBean
  implements SessionBean
{
    private SessionContext _context = null;
    private String from = null;
    private String to = null;
    /**
     * Mail session looked up through JNDI; it stays null if ejbCreate fails before the lookup.
     */
    private Session session = null;

    public void ejbCreate()
    {
        // Any failure here is only logged, so the bean is still created with the fields it did not
        // reach left null. For example, if MAIL_FROM loads but MAIL_TO throws, the session is
        // never looked up.
        try {
            from = ConfigDAO.getValue(ConfigDAO.MAIL_FROM);
            to = ConfigDAO.getValue(ConfigDAO.MAIL_TO);
            InitialContext icx = new InitialContext();
            session = (Session)icx.lookup("java:comp/env/mail/MailSession");
        } catch (Exception ex) {
            BitLog.fatal("Error grave inciando el EJB de Log "+ex.getMessage());
        }
    }
    
    public void setSessionContext(SessionContext context)
        throws EJBException
    {
        this._context = context;
    }

    /**
     * No resources are opened by this bean, so the lifecycle callbacks have nothing to release or
     * restore.
     */
    public void ejbRemove()
        throws EJBException
    {
    }
    
    public void ejbActivate()
        throws EJBException
    {
    }
    
    public void ejbPassivate()
        throws EJBException
    {
    }

    public void insLogAdministracion (LogAdministracionData lad)
        throws LogException
    {
        LogAdministracionDAO logAdministracionDAO = null;
        try {
            logAdministracionDAO = LogAdministracionDAO.getDAO();
            logAdministracionDAO.insLogAdministracion(lad);
        } catch (Exception ex) {
            // The e-mail carries only the exception message. The thrown LogException wraps ex
            // itself, so the cause is kept.
            enviarEmailError("Se ha producido un error al insertar en el log de administracion: "+ex.getMessage());
            throw new LogException(ex);
        }
    }

    public void insLogDocumentos (LogDocumentoData ldo)
        throws LogException
    {
        LogDocumentoDAO logDocumentoDAO = null;
        try {
            logDocumentoDAO = LogDocumentoDAO.getDAO();
            logDocumentoDAO.insLogDocumento(ldo);
        } catch (Exception ex) {
            // Unlike insLogAdministracion, the e-mail carries the full stack trace, printed into a
            // byte buffer through a PrintStream.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ex.printStackTrace(new PrintStream(bos));
            enviarEmailError("Se ha producido un error al insertar en el log de documentos: "+bos.toString());
            // Only the message is passed on, so this LogException has no cause attached.
            throw new LogException (ex.getMessage());
        }       
    }

 	private void enviarEmailError(String error) {
    	try {
     		MimeMessage msg = new MimeMessage(session);
            Multipart mp = new MimeMultipart();
     		// parse may yield several addresses, but only the first is used, both for the sender
     		// and for the recipient.
     		msg.setFrom(InternetAddress.parse(from)[0]);
            msg.setRecipient(Message.RecipientType.TO, InternetAddress.parse(to)[0]);
            msg.setSentDate(new Date());
     
    	    // texto del correo
            MimeBodyPart mpCuerpo = new MimeBodyPart();
            // The body is a single plain-text part inside a multipart message.
            mpCuerpo.setContent(error, "text/plain");
            mp.addBodyPart(mpCuerpo);        
            // Only the subject is given an explicit ISO-8859-15 charset.
            msg.setSubject("Error Sistema Custodia", "ISO-8859-15");
            msg.setContent(mp);            
            Transport.send(msg);
        } catch (MessagingException mex) {
           // A mail failure is only logged, so the caller still receives its LogException.
           // Exceptions other than MessagingException are not caught here.
           BitLog.fatal("Error grave enviando un e-mail de error de log "+mex.getMessage());
        }
 	}
    

}
