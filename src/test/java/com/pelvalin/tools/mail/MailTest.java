/*
 * Sends mail through MailWrapper to a GreenMail SMTP server that is started fresh for each test,
 * then inspects what arrived. Setup points the mail.smtp.port property and the SMTPserver
 * environment entry at that server and sets the sender and subject that every test shares. The
 * tests cover delivery to To, Cc and Bcc, text and HTML bodies, the Reply-To header, skipping a
 * send with no To address, and wrapping address errors in ResourceException.
 */
package com.pelvalin.tools.mail;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvalin.newadi.BasicResource;
import com.pelvalin.newadi.Fixtures;
import com.pelvalin.newadi.ResourceException;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.LogManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MailTest
{
	GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
	MailWrapper mail;

	@Before
	public void setUp() throws Exception
	{
		smtp.start();
		// Points the SMTP port at the test server's port.
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		Fixtures.bindEnv("SMTPserver", "localhost");
		mail = new MailWrapper(new BasicResource(LogManager.getLoggerRepository()));
		mail.setFromAddr("from@example.org");
		mail.setSubject("Hello");
	}

	@After
	public void tearDown()
	{
		smtp.stop();
	}

	@Test
	public void sendsToEveryRecipientWithBothBodiesAndReplyTo() throws Exception
	{
		mail.addToAddr("to@example.org");
		mail.addCcAddr("cc@example.org");
		mail.addBccAddr("bcc@example.org");
		mail.setReplyTo("reply@example.org");
		mail.begin();
		mail.appendText("plain ").append("text");
		mail.appendHtml("<b>html</b>");
		mail.send();
		MimeMessage[] got = smtp.getReceivedMessages();
		// GreenMail stores one copy per recipient, so To, Cc and Bcc give three messages, while
		// the Bcc address appears in no header.
		assertEquals(3, got.length);
		assertEquals("Hello", got[0].getSubject());
		assertEquals("from@example.org", got[0].getFrom()[0].toString());
		assertEquals("reply@example.org", got[0].getHeader("Reply-To")[0]);
		assertEquals("to@example.org", got[0].getHeader("To")[0]);
		assertEquals("cc@example.org", got[0].getHeader("Cc")[0]);
		String body = GreenMailUtil.getBody(got[0]);
		assertTrue(body.contains("plain text"));
		assertTrue(body.contains("<b>html</b>"));
	}

	@Test
	public void noReplyToUnlessSetAndNothingSentWithoutTo() throws Exception
	{
		mail.addCcAddr("cc@example.org");
		// With only a Cc address and no To address, send delivers nothing.
		mail.send();
		assertEquals(0, smtp.getReceivedMessages().length);
		mail.clearToAddrs();
		mail.addToAddr("to@example.org");
		mail.appendText("text");
		mail.send();
		assertNull(smtp.getReceivedMessages()[0].getHeader("Reply-To"));
	}

	@Test
	public void badAddressFailsAsResourceException()
	{
		mail.addToAddr("not an@address@");
		try {
			mail.send();
			fail();
		} catch (ResourceException e) {
			assertEquals("error sending mail", e.getMessage());
			// The underlying mail exception is kept as the cause.
			assertNotNull(e.getCause());
		}
	}
}
