/*
 * Builds and sends one email through JavaMail to an SMTP host whose name comes from the JNDI entry
 * "java:comp/env/SMTPserver". The constructor resolves the host and creates the mail session;
 * callers then set the sender, subject and reply-to, add recipients, append plain-text and/or HTML
 * body chunks, and call send. Body buffers and recipient lists stay across sends: begin clears the
 * bodies and clearToAddrs clears all three recipient lists, while sender, subject and reply-to
 * persist until overwritten. send nests the bodies as an alternative multipart inside a mixed
 * multipart, all in windows-1250.
 */
package com.pelvalin.tools.mail;

import com.pelvalin.newadi.Resource;
import com.pelvalin.newadi.ResourceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class MailWrapper {

   private static Logger log =
         Logger.getLogger(MailWrapper.class);

   private Resource resource;
   /**
    * A null buffer means that variant gets no body part in send; appending to it creates it.
    */
   private StringBuffer text = null;
   private StringBuffer html = null;
   private String fromAddr;
   /**
    * Raw address strings; each is parsed into an InternetAddress only in send, so a malformed
    * address surfaces there, not when added.
    */
   private List toAddrs;
   private List ccAddrs;
   private List bccAddrs;
   private String replyTo;
   private String subject;
   private String smtpServer;
   private Session session;

   public MailWrapper(Resource resource) throws ResourceException {
      this.resource = resource;
      smtpServer = "localhost";
      try {
         Context ctx = new InitialContext();
         smtpServer = (String) ctx.lookup("java:comp/env/SMTPserver");
         // System.getProperties returns the live JVM-wide properties, so mail.smtp.host is set for
         // the whole process, not just this wrapper.
         Properties props = System.getProperties();
         props.put("mail.smtp.host", smtpServer);
         session = Session.getDefaultInstance(props, null);
      } catch (Exception e) {
         // Any naming or session failure, including a missing JNDI entry, is wrapped so callers
         // handle only ResourceException.
         throw new ResourceException(resource, "",
               "error initializing", e);
      }
   }

   /**
    * Resets only the bodies, so one recipient setup can be reused for several messages.
    */
   public void begin() { 
      text = null;
      html = null;
   }

   public void clearToAddrs() {
      toAddrs = null;
      ccAddrs = null;
      bccAddrs = null;
   }
   
   public void setFromAddr(String value) {
      fromAddr = value;
   }

   public void addToAddr(String value) {
      if (toAddrs == null) {
         toAddrs = new ArrayList();
      }
      toAddrs.add(value);
   }

   public void addCcAddr(String value) {
      if (ccAddrs == null) {
         ccAddrs = new ArrayList();
      }
      ccAddrs.add(value);
   }

   public void addBccAddr(String value) {
      if (bccAddrs == null) {
         bccAddrs = new ArrayList();
      }
      bccAddrs.add(value);
   }

   public void setSubject(String value) {
      subject = value;
   }

   public void setReplyTo(String value) {
      replyTo = value;
   }

   /**
    * Returns the live buffer, letting callers keep appending to it directly.
    */
   public StringBuffer appendText(String s) {
      if (text == null) {
         text = new StringBuffer(s);
      } else {
         text.append(s);
      }
      return text;
   }

   public StringBuffer appendHtml(String s) {
      if (html == null) {
         html = new StringBuffer(s);
      } else {
         html.append(s);
      }
      return html;
   }

   public void send() throws ResourceException {
      try {
         // Without at least one To address nothing is sent and no error is raised, even if CC or
         // BCC addresses exist.
         if (toAddrs == null) {
             return;
         }
         Message message = new MimeMessage(session);
         message.setFrom(new InternetAddress(fromAddr));
         Iterator toIterator = toAddrs.iterator();
         while (toIterator.hasNext()) {
            message.addRecipient(Message.RecipientType.TO,
                  new InternetAddress((String)toIterator.next()));
         }
         if (ccAddrs != null) {
             Iterator ccIterator = ccAddrs.iterator();
             while (ccIterator.hasNext()) {
                message.addRecipient(Message.RecipientType.CC, 
                        new InternetAddress((String)ccIterator.next()));
             }
         }
         if (bccAddrs != null) {
             Iterator bccIterator = bccAddrs.iterator();
             while (bccIterator.hasNext()) {
                message.addRecipient(Message.RecipientType.BCC, 
                        new InternetAddress((String)bccIterator.next()));
             }
         }
         if (replyTo != null) {
             message.setReplyTo(new InternetAddress[] {new InternetAddress(replyTo)});
         }
         ((MimeMessage)message).setSubject(subject,"windows-1250"); 
         // text and html variants go into an alternative part wrapped in a mixed multipart
         Multipart messageMultipart = new MimeMultipart("alternative");
         // Text is added before HTML; under MIME alternative rules the last part is the preferred
         // one, so clients able to render HTML show that variant.
         if (text != null) {
             BodyPart txtMessageBodyPart = new MimeBodyPart();
             txtMessageBodyPart.setContent(text.toString(),
                     "text/plain; charset=windows-1250");
             messageMultipart.addBodyPart(txtMessageBodyPart);
         }
         if (html != null) {
             BodyPart htmlMessageBodyPart = new MimeBodyPart();
             htmlMessageBodyPart.setContent(html.toString(),
                     "text/html; charset=windows-1250");
             messageMultipart.addBodyPart(htmlMessageBodyPart);
         }
         MimeBodyPart alternative = new MimeBodyPart();
         alternative.setContent(messageMultipart);
         Multipart multipart = new MimeMultipart("mixed");
         multipart.addBodyPart(alternative);
         message.setContent(multipart);
         // Any failure while building or sending, such as a bad address or SMTP error, becomes a
         // ResourceException.
         Transport.send(message); 
      } catch (Exception e) {
         throw new ResourceException(resource, "",
               "error sending mail", e);
      }
   }

   /**
    * Drops the session reference; the constructor is the only place that sets it.
    */
   public void close() {
      if (session != null) {
         session = null;
      }
   }
  
}
