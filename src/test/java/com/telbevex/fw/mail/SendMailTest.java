/*
 * Sends mail through GreenMail's in-memory SMTP server and reads back what it received. One test
 * checks that a comma-separated recipient list gives a separate message for each valid address,
 * each with the HTML body followed by the attachments; the other checks that a failed login
 * delivers nothing while a correct one delivers. settings builds the map that SendMail reads,
 * keyed by upper-case names.
 */
package com.telbevex.fw.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sends through GreenMail's SMTP server on localhost, which knows one user, sender / secret.
 */
public class SendMailTest {

	/**
	 * The extension starts the server on the ServerSetupTest SMTP port and clears received mail
	 * between tests, so counts start at zero.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("sender", "secret"));

	@TempDir
	Path dir;

	private HashMap<String, Object> settings(String username, String password) {
		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put("SMTPSERVER", "localhost");
		// The port is passed as a string, like every other value in the map.
		settings.put("PORT", String.valueOf(ServerSetupTest.SMTP.getPort()));
		settings.put("ADDRESSFROM", "reports@localhost");
		// The test SMTP server is plain, with no TLS.
		settings.put("TLS", "no");
		settings.put("USERNAME", username);
		settings.put("PASSWORD", password);
		return settings;
	}

	@Test
	public void sendsHtmlWithAttachmentsToEachAddress() throws Exception {
		Path sales = Files.writeString(dir.resolve("sales.csv"), "a,b\n");
		Path stock = Files.writeString(dir.resolve("stock.pdf"), "%PDF");
		// "<broken" is not a valid address, so it is skipped while the two others still get mail:
		// two messages, not three. Attachments are passed as comma-separated paths.
		new SendMail("ann@localhost,<broken,bo@localhost", "Daily report", "<b>Totals</b>",
				sales + "," + stock, settings(null, null)).run();

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("ann@localhost", received[0].getAllRecipients()[0].toString());
		assertEquals("bo@localhost", received[1].getAllRecipients()[0].toString());
		for (MimeMessage message : received) {
			assertEquals("Daily report", message.getSubject());
			MimeMultipart parts = (MimeMultipart) message.getContent();
			// Three parts: the HTML body, then the two files in the order given.
			assertEquals(3, parts.getCount());
			BodyPart html = parts.getBodyPart(0);
			assertTrue(html.getContentType().startsWith("text/html"));
			assertEquals("<b>Totals</b>", html.getContent());
			assertEquals("sales.csv", parts.getBodyPart(1).getFileName());
			assertEquals("stock.pdf", parts.getBodyPart(2).getFileName());
		}
	}

	@Test
	public void authenticatesWithUserNameAndPassword() throws Exception {
		// run returns normally even when the login fails; nothing is delivered.
		new SendMail("ann@localhost", "wrong", "<p>x</p>", settings("sender", "guess")).run();
		assertEquals(0, greenMail.getReceivedMessages().length);
		new SendMail("ann@localhost", "right", "<p>x</p>", settings("sender", "secret")).run();
		assertEquals(1, greenMail.getReceivedMessages().length);
		assertEquals("right", greenMail.getReceivedMessages()[0].getSubject());
	}
}
