package com.pelravex.utils;

import com.pelravex.utils.email.Attachment;
import com.pelravex.utils.email.EmailException;

import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Class that implements convenient methods to manage recipient addresses and to send e-mails.
 */
public class EmailUtils
{
    public static final int MAX_MAILADDR_LENGTH = 80;
        // Maximum length for e-mail addresses.
    public static final String PLAIN_TEXT = "text/plain";
        // String identifying plain e-mails.
    public static final String HTML = "text/html";
        // String identifying HTML e-mails.
        
    // Resource bundle and keys the configuration is read from
    private static final String BUNDLE_NAME = "email";
    private static final String SEND_TO_RECIPIENTS_KEY = "SendToRecipients";
    private static final String SEND_COPY_TO_KEY = "SendCopyTo";
    
    /**
     * Both flags are read once, at class load. Changing the bundle later has no effect until the
     * class is reloaded.
     */
    private static boolean sendToRecipients = true;
    private static boolean sendCopyToEnabled = false;
    private static String sendCopyTo = "";
    
    // Retrieve configuration parameters
    static {
        // A missing "email" bundle is ignored, and the defaults stay: deliver to recipients, no
        // copy.
        try {
            ResourceBundle props = ResourceBundle.getBundle(BUNDLE_NAME);
            try {
                // A missing key keeps the default true. Any value other than "true" (ignoring
                // case) turns delivery to real recipients off.
                sendToRecipients = Boolean.valueOf(props.getString(SEND_TO_RECIPIENTS_KEY)).booleanValue();
            } catch (Exception e) {}
            try {
                sendCopyTo = props.getString(SEND_COPY_TO_KEY);
                // The copy address is used only if it passes isValidEmailAddress. An invalid or
                // missing value leaves copying off.
                if (isValidEmailAddress(sendCopyTo)) {
                    sendCopyToEnabled = true;
                }
            } catch (Exception e) {
                sendCopyToEnabled = false;
            }
        } catch (Exception mrbe) {}
    }
    
    // Constants for email address automaton.
    private static final int INIT = -2;
    private static final int WRONG = -1;
    private static final int RIGHT = 0;
    private static final int AFTERCHAR = 1;
    private static final int AFTERDOT1 = 2;
    private static final int AFTERAT = 3;
    private static final int PRECHAR = 4;
    private static final int AFTERDOT2 = 5;
    private static final int NEARRIGHT = 6;
    
    /** 
     * Given an e-mail address, returns true if it is structurally acceptable as an e-mail address.
     * The stuff of this method lies in the function implemented as a (deterministic) finite-state automaton.
     * 
     * @param email the string to test.
     * @return true if the string is structurally acceptable as an e-mail address.
     */
    public static boolean isValidEmailAddress(String email) {
        // Null and anything longer than MAX_MAILADDR_LENGTH are rejected before the automaton
        // runs. An empty string never enters the loop, stays in INIT and is rejected too.
        if (email == null || email.length() > MAX_MAILADDR_LENGTH) {
            return false;
        }
        
        int state = INIT;
        char currChar;
        int currPos = 0;
        
        // WRONG is a dead state, so scanning stops as soon as it is reached.
        while (state != WRONG && currPos < email.length()) {
            currChar = email.charAt(currPos++);
            switch (state) {
                // The first character must be a letter. A leading digit or dot is refused.
                case INIT: state = StringUtils.isAlpha(currChar) ? AFTERCHAR : WRONG; break;
                // RIGHT is the only accepting state. It is reached only after two or more
                // characters in the last domain label.
                case RIGHT:
                    if (StringUtils.isAlphaNum(currChar)) {
                        state = RIGHT;
                    } else if (currChar == '.') {
                        state = AFTERDOT2;
                    } else {
                        state = WRONG;
                    }
                    break;
                // NEARRIGHT holds one character after a domain dot. Ending here is refused, so a
                // one-character top label fails.
                case NEARRIGHT:
                    if (StringUtils.isAlphaNum(currChar)) {
                        state = RIGHT;
                    } else if (currChar == '.') {
                        state = AFTERDOT2;
                    } else {
                        state = WRONG;
                    }
                    break;
                // This is the local part. '@' is allowed only from here, so the local part can
                // never end with a dot.
                case AFTERCHAR:
                    if (StringUtils.isAlphaNum(currChar)) {
                        state = AFTERCHAR;
                    } else if (currChar == '@') {
                        // A second '@' fails, because no state after AFTERAT accepts it.
                        state = AFTERAT;
                    } else if (currChar == '.') {
                        state = AFTERDOT1;
                    } else {
                        state = WRONG;
                    }
                    break;
                // A dot must be followed by a character StringUtils.isAlphaNum accepts. This rules
                // out consecutive dots and a dot right before '@'.
                case AFTERDOT1: state = StringUtils.isAlphaNum(currChar) ? AFTERCHAR : WRONG; break;
                // The domain must start with a character StringUtils.isAlphaNum accepts, not with
                // a dot.
                case AFTERAT: state = StringUtils.isAlphaNum(currChar) ? PRECHAR : WRONG; break;
                // PRECHAR is the first domain label. Ending here, with no dot, is refused.
                case PRECHAR:
                    if (StringUtils.isAlphaNum(currChar)) {
                        state = PRECHAR;
                    } else if (currChar == '.') {
                        state = AFTERDOT2;
                    } else {
                        state = WRONG;
                    }
                    break;
                // After a domain dot, another dot or the end of input is refused.
                case AFTERDOT2: state = StringUtils.isAlphaNum(currChar) ? NEARRIGHT : WRONG; break;
            }
        }
        // Input that ends in any non-accepting state is refused, even if every character was
        // legal.
        return state == RIGHT;
    }
    
    /**
     * E-mail dispatching method for a single recipient, plain text and no attachments.
     * @param from the originator's address.
     * @param to the receiver's address.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(String from, String to, String subject, String body) throws EmailException {
        // All the convenience overloads end up in the file-name or Attachment variants below. They
        // pass empty arrays rather than null for cc, bcc and attachments.
        sendMail(from, new String[] {to}, subject, body, new String[0], EmailUtils.PLAIN_TEXT);
    }
    
    /**
     * E-mail dispatching method for plain text without attachments.
     * @param from the originator's address.
     * @param to the receivers' addresses.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(String from, String[] to, String subject, String body) throws EmailException {
        sendMail(from, to, subject, body, new String[0], EmailUtils.PLAIN_TEXT);
    }
    
    /**
     * E-mail dispatching method without attachments.
     * @param from the originator's e-mail address.
     * @param to the receivers' e-mail addresses.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @param contentType the Mime type of the content (typically, EmailUtils.PLAIN_TEXT or EmailUtils.HTML).
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(String from, String[] to, String subject, String body, String contentType) throws EmailException {
        sendMail(from, to, subject, body, new String[0], contentType);
    }
    
    /**
     * E-mail dispatching method with only one receiver and without attachments.
     * @param from the originator's e-mail address.
     * @param to the receiver's e-mail address.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @param contentType the Mime type of the content (typically, EmailUtils.PLAIN_TEXT or EmailUtils.HTML).
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(String from, String to, String subject, String body, String contentType) throws EmailException {
        sendMail(from, new String[] {to}, subject, body, new String[0], contentType);
    }
    
    /**
     * E-mail dispatching method without copy recipients and with explicit names for the attached files;
     * attachments are related to the body only if the e-mail is HTML.
     * @param from the originator's e-mail address.
     * @param to the receivers' e-mail addresses.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @param attachedFiles array containing names of files to be attached to the e-mail, can be empty.
     * @param attachNames array containing file names for the files in the mail, or null if they're the same as the local ones.
     * @param contentType the Mime type of the content (typically, EmailUtils.PLAIN_TEXT or EmailUtils.HTML).
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(String from, String[] to, String subject, String body, String[] attachedFiles,
                                String[] attachNames, String contentType) throws EmailException {
        // "related" is derived from the content type: only "text/html" gets a multipart/related
        // body.
        sendMail(from, to, new String[0], new String[0], subject, body, attachedFiles, attachNames, contentType, HTML.equals(contentType));
    }
    
    /**
     * E-mail dispatching method without copy recipients and without explicitly-specified attached files names;
     * attachments are related to the body only if the e-mail is HTML.
     * @param from the originator's e-mail address.
     * @param to the receivers' e-mail addresses.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @param attachedFiles array containing names of files to be attached to the e-mail, can be empty.
     * @param contentType the Mime type of the content (typically, EmailUtils.PLAIN_TEXT or EmailUtils.HTML).
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(String from, String[] to, String subject, String body, String[] attachedFiles,
                                String contentType) throws EmailException {
        sendMail(from, to, new String[0], new String[0], subject, body, attachedFiles, contentType, HTML.equals(contentType));
    }
    
    /**
     * E-mail dispatching method where attachments are related to the body only if the e-mail is HTML.
     * @param from the originator's e-mail address.
     * @param to the receivers' e-mail addresses.
     * @param cc the copy receivers' e-mail addresses.
     * @param bcc the blind-copy receivers' e-mail addresses.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @param attachedFiles array containing names of files to be attached to the e-mail, can be empty.
     * @param contentType the Mime type of the content (typically, EmailUtils.PLAIN_TEXT or EmailUtils.HTML).
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(String from, String[] to, String[] cc, String[] bcc, String subject, String body,
                                String[] attachedFiles, String contentType) throws EmailException {
        sendMail(from, to, cc, bcc, subject, body, attachedFiles, contentType, HTML.equals(contentType));
    }
    
    /**
     * E-mail dispatching method where the attached files keep their local names.
     * @param from the originator's e-mail address.
     * @param to the receivers' e-mail addresses.
     * @param cc the copy receivers' e-mail addresses.
     * @param bcc the blind-copy receivers' e-mail addresses.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @param attachedFiles array containing names of files to be attached to the e-mail, can be empty.
     * @param contentType the Mime type of the content (typically, EmailUtils.PLAIN_TEXT or EmailUtils.HTML).
     * @param related true if dynamic tags refer to the attached files (typically, when attached files are used from an HTML code).
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(String from, String[] to, String[] cc, String[] bcc, String subject, String body,
                                String[] attachedFiles, String contentType, boolean related) throws EmailException {
        // A null desiredNames makes each attachment use its local file name.
        sendMail(from, to, cc, bcc, subject, body, attachedFiles, null, contentType, related);
    }
    
    /**
     * E-mail dispatching method, just like the one that doesn't receive the desiredNames but with explicit set of them for
     * the case in which they are some additional hints sent that may help a smart e-mail reader.
     * @param from the originator's e-mail address.
     * @param to the receivers' e-mail addresses.
     * @param cc the copy receivers' e-mail addresses.
     * @param bcc the blind-copy receivers' e-mail addresses.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @param attachedFiles array containing names of files to be attached to the e-mail, can be empty.
     * @param desiredNames names of the attached files in the mail, or null to use the local names.
     * @param contentType the Mime type of the content (typically, EmailUtils.PLAIN_TEXT or EmailUtils.HTML).
     * @param related true if dynamic tags refer to the attached files (typically, when attached files are used from an HTML code).
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(String from, String[] to, String[] cc, String[] bcc, String subject, String body,
                                String[] attachedFiles, String[] desiredNames, String contentType, boolean related)
        throws EmailException {

        String HOST_PROP = "mail.smtp.host";
        String HOST_NAME = "mailhost";
        String RELATED = "related";
        String MIXED = "mixed";
        
        // Get system properties
        Properties props = System.getProperties();
        // Setup mail server
        props.put(HOST_PROP, HOST_NAME);
        // Get session
        Session session = Session.getDefaultInstance(props);
        // To see what is going on behind the scene
        session.setDebug(false);
        try {
            // Define message
            MimeMessage msg = new MimeMessage(session);
            // Set the from address
            msg.setFrom(new InternetAddress(from));
            
            // Recipients are only added if configured; otherwise the subject notes the original ones
            if (sendToRecipients) {
                // addRecipients turns bad addresses into EmailException "toaddrformat". A null
                // array is skipped silently.
                addRecipients(msg, Message.RecipientType.TO, to);
                addRecipients(msg, Message.RecipientType.CC, cc);
                addRecipients(msg, Message.RecipientType.BCC, bcc);
            }
            if (sendCopyToEnabled) {
                // The configured copy is always a blind copy, so other recipients never see it. It
                // is added even when real recipients are suppressed.
                addRecipients(msg, Message.RecipientType.BCC, new String[] {sendCopyTo});
            }
            // When recipients are suppressed, the subject records the first intended address and
            // how many more there were. For example, to = {x, y, z} gives "   [original to: x and
            // 2 more]". "to" must then hold at least one element, or indexing it throws.
            if(!sendToRecipients) {
            	subject += "   [original to: " + to[0];
            	int amountOfRecipients = to.length;
            	if ((amountOfRecipients) > 1) {
            		subject += " and " + (amountOfRecipients-1) + " more";
            	}
            	subject += "]"; 
            }

            // Set the subject
            msg.setSubject(subject);
            
            // Create message content
            if (PLAIN_TEXT.equals(contentType) && attachedFiles.length == 0) {
                msg.setText(body);
                
            } else { // HTML e-mail or PLAIN_TEXT with attached files
                // Multipart message
                MimeMultipart multiPart = new MimeMultipart();
                // Body message
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setContent(body,contentType);
                // "related" lets the HTML body reference attachments through their Content-ID.
                // "mixed" treats them as independent files.
                multiPart.setSubType(related ? RELATED : MIXED);
                multiPart.addBodyPart(bodyPart);
                
                // Attach files--possibly images referenced from the HTML code
                addAttachments(attachedFiles, desiredNames, multiPart, related);
                
                // Put parts in message
                msg.setContent(multiPart);
            }
            // Send the message
            msg.setSentDate(new Date());
            // Transport.send opens and closes its own connection for each call.
            Transport.send(msg);
            
        } catch (AddressException addrex) {
            throw new EmailException("fromaddrformat", addrex.getMessage());
        } catch (MessagingException mex) {
            throw new EmailException("generic", mex.getMessage());
        }
    }
    
    /**
     * E-mail dispatching method whose attachments are given as file names together with their content.
     * 
     * @param from the originator's e-mail address.
     * @param to the receivers' e-mail addresses.
     * @param cc the copy receivers' e-mail addresses.
     * @param bcc the blind-copy receivers' e-mail addresses.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @param attachments array containing the attached filenames and content
     * @param contentType the Mime type of the content (typically, EmailUtils.PLAIN_TEXT or EmailUtils.HTML).
     * @param related true if dynamic tags refer to the attached files (typically, when attached files are used from an HTML code).
     * @throws EmailException if, for any reason, the e-mail could not be dispatched.
     */
    public static void sendMail(
    			String from, 
    			String[] to, 
    			String[] cc, 
    			String[] bcc, 
    			String subject, 
    			String body,
                Attachment[] attachments, 
                String contentType, 
                boolean related
     ) throws EmailException {
    	String HOST_PROP = "mail.smtp.host";
        String HOST_NAME = "mailhost";
        String RELATED = "related";
        String MIXED = "mixed";

        // Get system properties
        Properties props = System.getProperties();
        // Setup mail server
        props.put(HOST_PROP, HOST_NAME);
        // Get session
        Session session = Session.getDefaultInstance(props);
        // To see what is going on behind the scene
        session.setDebug(false);
        // The message is built exactly as in the file-name variant above. The only difference is
        // that attachment content comes from Attachment objects.
        try {
            // Define message
            MimeMessage msg = new MimeMessage(session);
            // Set the from address
            msg.setFrom(new InternetAddress(from));

            // Recipients are only added if configured; otherwise the subject notes the original ones
            if (sendToRecipients) {
                addRecipients(msg, Message.RecipientType.TO, to);
                addRecipients(msg, Message.RecipientType.CC, cc);
                addRecipients(msg, Message.RecipientType.BCC, bcc);
            }
            if (sendCopyToEnabled) {
                addRecipients(msg, Message.RecipientType.BCC, new String[] {sendCopyTo});
            }
            // As above, "to" must be non-empty when recipients are suppressed.
            if(!sendToRecipients) {
            	subject += "   [original to: " + to[0];
            	int amountOfRecipients = to.length;
            	if ((amountOfRecipients) > 1) {
            		subject += " and " + (amountOfRecipients-1) + " more";
            	}
            	subject += "]"; 
            }
            // Set the subject
            msg.setSubject(subject);

            // Create message content
            if (PLAIN_TEXT.equals(contentType) && attachments.length == 0) {
                msg.setText(body);

            } else { // HTML e-mail or PLAIN_TEXT with attached files
                // Multipart message
                MimeMultipart multiPart = new MimeMultipart();
                // Body message
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setContent(body,contentType);
                multiPart.setSubType(related ? RELATED : MIXED);
                multiPart.addBodyPart(bodyPart);

                // Attach files--possibly images referenced from the HTML code
                addAttachments(attachments, multiPart, related);
                // Put parts in message
                msg.setContent(multiPart);
            }
            msg.setSentDate(new Date());
            Transport.send(msg);

        } catch (AddressException addrex) {
            throw new EmailException("fromaddrformat", addrex.getMessage());
        } catch (MessagingException mex) {
            throw new EmailException("generic", mex.getMessage());
        }
    }
    
    /**
     * Similar to the previous one, but returns the message instead of sending it.
     * The returned message is not associated to a Session, and thus its usefulness is
     * restricted to those cases in which some processing is made to it (as persist, in example).
     * 
     * @param from the originator's e-mail address.
     * @param to the receivers' e-mail addresses.
     * @param cc the copy receivers' e-mail addresses.
     * @param bcc the blind-copy receivers' e-mail addresses.
     * @param subject subject of the e-mail.
     * @param body e-mail's text.
     * @param attachments array containing the attached filenames and content
     * @param contentType the Mime type of the content (typically, EmailUtils.PLAIN_TEXT or EmailUtils.HTML).
     * @param related true if dynamic tags refer to the attached files (typically, when attached files are used from an HTML code).
     * @throws Exception if, for any reason, the message could not be built.
     */
    public static MimeMessage prepareMessage(
    			String from, 
    			String[] to, 
    			String[] cc, 
    			String[] bcc, 
    			String subject, 
    			String body,
                Attachment[] attachments, 
                String contentType, 
                boolean related
     ) throws Exception {
        String RELATED = "related";
        String MIXED = "mixed";

        // Define message, no session
        MimeMessage msg = new MimeMessage((Session)null);
        // Set the from address
        msg.setFrom(new InternetAddress(from));

        // Recipients are only added if configured; otherwise the subject notes the original ones
        if (sendToRecipients) {
            // The same recipient and copy rules as when sending apply, so a stored message matches
            // what would have been sent.
            addRecipients(msg, Message.RecipientType.TO, to);
            addRecipients(msg, Message.RecipientType.CC, cc);
            addRecipients(msg, Message.RecipientType.BCC, bcc);
        }
        if (sendCopyToEnabled) {
            addRecipients(msg, Message.RecipientType.BCC, new String[] {sendCopyTo});
        }
        if(!sendToRecipients) {
        	subject += "   [original to: " + to[0];
        	int amountOfRecipients = to.length;
        	if ((amountOfRecipients) > 1) {
        		subject += " and " + (amountOfRecipients-1) + " more";
        	}
        	subject += "]"; 
        }
        // Set the subject
        msg.setSubject(subject);

        // Create message content
        if (PLAIN_TEXT.equals(contentType) && attachments.length == 0) {
            msg.setText(body);
            
        } else { // HTML e-mail or PLAIN_TEXT with attached files
            // Multipart message
            MimeMultipart multiPart = new MimeMultipart();
            // Body message
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setContent(body,contentType);
            multiPart.setSubType(related ? RELATED : MIXED);
            multiPart.addBodyPart(bodyPart);

            // Attach files--possibly images referenced from the HTML code
            addAttachments(attachments, multiPart, related);
            // Put parts in message
            msg.setContent(multiPart);
        }
        // The sent date is the build time, not the time of any later delivery.
        msg.setSentDate(new Date());
        
        return msg;
    }
    
    /**
     * Returns the data protection notice to append to e-mails.
     * @param isWeb true to separate lines with HTML line breaks, false to use newlines.
     */
    public static String getLopdAdvise(boolean isWeb) {
        // With isWeb true, lines are separated by "<br>" for HTML bodies; with false, by "\n" for
        // plain text.
        return "------------ AVISO ------------" + lineBreak(isWeb)
            + lineBreak(isWeb)
            + "Este mensaje se dirige exclusivamente a su destinatario y puede contener "
            + "informaci\u00f3n privilegiada o confidencial y/o datos de car\u00e1cter personal, cuya "
            + "difusi\u00f3n est\u00e1 regulada por la Ley Org\u00e1nica de Protecci\u00f3n de Datos y la Ley "
            + "de Servicios de la Sociedad de la Informaci\u00f3n. Si usted no es el "
            + "destinatario indicado (o el responsable de la entrega al mismo), no debe "
            + "copiar o entregar este mensaje a terceros bajo ning\u00fan concepto. Si ha "
            + "recibido este mensaje por error o lo ha conseguido por otros medios, le "
            + "rogamos que nos lo comunique inmediatamente por esta misma v\u00eda y proceda a "
            + "su eliminaci\u00f3n irreversible. Las opiniones, conclusiones y dem\u00e1s informaci\u00f3n "
            + "incluida en este mensaje que no est\u00e9n relacionadas con asuntos profesionales "
            + "de nuestra empresa no est\u00e1n respaldadas por la misma.";
    }
    
    private static String lineBreak(boolean isWeb) {
        return isWeb ? "<br>" : "\n";
    }
    
    /**
     * Little method to add several attachments to an existing MIME multipart message.
     * @param filenames names of the files to attach, with full paths.
     * @param filenamesInMail names of the files to be set in the mail; if null they will be the same (names + extension) as the local files.
     * @param mPart the MimeMultipart message that will receive the attachments.
     * @param related true if dynamic tags refer to the attached files (typically, when attached files are used from an HTML code)
     * @throws EmailException if, for any reason, the attachments can't be added to the multipart message.
     */
    private static void addAttachments(String[] filenames, String[] filenamesInMail, Multipart mPart, boolean related) throws EmailException {

        String CONTENTID = "Content-ID";
        
        // filenamesInMail, when not null, must be at least as long as filenames, or indexing it
        // throws.
        for (int i = 0; i < filenames.length; i++) {
            MimeBodyPart newPart = new MimeBodyPart();
            
            // The file is opened only when the data handler is read, so a missing file surfaces
            // when the message is written or sent, not here.
            FileDataSource data = new FileDataSource(filenames[i]);
            try {
                // Add file names in mail
                if (filenamesInMail == null) {
                    newPart.setFileName(data.getName());
                } else {
                    newPart.setFileName(filenamesInMail[i]);
                }
                newPart.setDataHandler(new DataHandler(data));
                // if related, relate attachments to their references in html code
                if (related) {
                    // The Content-ID is the full local path as given. HTML bodies must reference
                    // attachments with exactly that string.
                    newPart.setHeader(CONTENTID, filenames[i]);
                }
                mPart.addBodyPart(newPart);

            } catch (MessagingException me) {
                // The first failing attachment stops the loop. Parts already added stay in the
                // multipart.
                throw new EmailException("attach", me.getMessage());
            }
        }
    }

    
    /**
     * Little method to add several attachments to an existing MIME multipart message.
     * @param attachments array containing the names and content of files to attach.
     * @param mPart the MimeMultipart message that will receive the attachments.
     * @param related true if dynamic tags refer to the attached files (typically, when attached files are used from an HTML code).
     * @throws EmailException if, for any reason, the attachments can't be added to the multipart message.
     */
    private static void addAttachments(Attachment[] attachments, Multipart mPart, boolean related) throws EmailException {
        String CONTENTID = "Content-ID";
        for (int i = 0; i < attachments.length; i++) {
            try {
            	// The body part is built from the attachment's data. setFileName then overrides
            	// the name it carries.
            	MimeBodyPart newPart = new MimeBodyPart(attachments[i].data);
            	newPart.setFileName(attachments[i].filename);

                if (related)
                    newPart.setHeader(CONTENTID, attachments[i].filename);
                
                mPart.addBodyPart(newPart);

            } catch (MessagingException me) {
                throw new EmailException("attach", me.getMessage());
            }
        }
    }

    /**
     *  Small method to populate the TO, CC, BCC fields of the e-mail.
     */
    private static void addRecipients(MimeMessage message, Message.RecipientType type, String[] addresses) throws EmailException {
        try {
            for (int i = 0; i < addresses.length; i++) {
                // Each string may hold several comma-separated addresses, which are parsed and
                // appended to any existing recipients of this type.
                message.addRecipients(type, addresses[i]);
            }
            
        } catch (MessagingException me) {
            throw new EmailException("toaddrformat", me.getMessage());
            
        } catch (NullPointerException npe) {
            ;// nothing to add
        }
    }

}
