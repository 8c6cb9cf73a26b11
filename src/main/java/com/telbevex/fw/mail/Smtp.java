/*
 * Wraps a JavaMail session for sending a single HTML message, optionally with file attachments, to
 * one or more recipients. The constructor chain fills in defaults (port 25, TLS "no"), and init
 * builds the Session from the fields, so host, port, authentication and TLS are fixed at
 * construction. The setters change only addressing, subject, attachment and user name, which
 * sendMessage reads later. sendMessage assembles a multipart MIME message and sends it, returning
 * null on success or an error text on failure.
 */
package com.telbevex.fw.mail;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class Smtp {
	private static final Logger LOGGER = Logger.getLogger(Smtp.class.getName());

	private String server = null;
	private String to = null;
	private String cc = null;
	private String bcc = null;
	private String from = "noreply@test.com";
	private String subject = "";
	private String fileAttachment = null;
	private String port = "25";
	private String userName = null;
	private String password = null;
	private Session session;
	private String defaultCharset = "UTF-8";
	private String tls;

	public Smtp(String server, String from, String to, String sub) throws IOException {
		this(server, from, to, sub, null);
	}

	public Smtp(String server, String from, String to, String sub, String fileAttach) throws IOException {
		this(server, from, to, sub, fileAttach, null, null);
	}

	public Smtp(String server, String from, String to, String sub, String fileAttach, String userName, String password)
			throws IOException {
		this(server, from, to, sub, fileAttach, userName, password, "25", "no");
	}

	public Smtp(String server, String from, String to, String sub, String fileAttach, String userName, String password,
			String port) throws IOException {
		this(server, from, to, sub, fileAttach, userName, password, port, "no");
	}

	public Smtp(String server, String from, String to, String sub, String fileAttach, String userName, String password,
			String port, String tls) throws IOException {
		this.to = to;
		this.from = from;
		this.subject = sub;
		this.server = server;
		this.fileAttachment = fileAttach;
		this.userName = userName;
		this.password = password;
		this.port = port;
		this.tls = tls;
		init();
	}

	private void init() {
		Properties props = new Properties();
		props.put("mail.smtp.host", server);
		// The full constructor may pass a null port, for example when the PORT key is absent in
		// SendMail's map; 25 is then used.
		if (port == null)
			port = "25";
		props.put("mail.smtp.port", port);

		// sendpartial lets JavaMail deliver to the accepted addresses when the server rejects some
		// recipients, instead of failing the whole message.
		props.put("mail.smtp.sendpartial", "true");
		// Authentication is requested only when both user name and password are non-blank, the
		// same test sendMessage uses to choose how to send.
		if (checkValidity(userName) && checkValidity(password)) {
			props.put("mail.smtp.auth", "true");
		}
		// Only the word "tls", in any case, turns on STARTTLS and makes the upgrade mandatory; the
		// default "no" and any other value leave it off.
		if ("tls".equalsIgnoreCase(tls)) {
			LOGGER.log(Level.INFO, "TLS ENABLED");
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		// No Authenticator is given, so credentials reach the server only through the explicit
		// connect in sendMessage.
		this.session = Session.getInstance(props, null);
	}

	public void setFromAddress(String from) {
		this.from = from;

	}

	public void setToAddress(String to) {
		this.to = to;
	}

	public void setSubject(String sub) {
		this.subject = sub;
	}

	public void setFileAttachment(String file) {
		this.fileAttachment = file;
	}

	/**
	 * Changing the user name here does not revisit mail.smtp.auth, which init already set from the
	 * constructor values.
	 */
	public void setUserName(String uName) {
		this.userName = uName;
	}

	public String sendMessage(String message) {
		try {
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			// Non-strict parsing accepts a comma-separated list, so one Smtp instance can address
			// several recipients.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			if (cc != null) {
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
			}
			if (bcc != null) {
				msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
			}
			msg.setSubject(subject, defaultCharset);
			msg.setSentDate(new Date());

			// create the message part
			MimeBodyPart messageBodyPart = new MimeBodyPart();

			// fill message
			messageBodyPart.setContent(message, "text/html;  charset=\"" + defaultCharset + "\"");

			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			// Part two is attachment
			if (fileAttachment != null) {

				// Attachment paths are comma-separated; each becomes its own body part after the
				// HTML part, and its bare file name is Base64-encoded as UTF-8 so non-ASCII names
				// survive in headers. A missing file is not detected here but when the message is
				// written out, and then the whole send fails.
				StringTokenizer st = new StringTokenizer(fileAttachment, ",");

				while (st.hasMoreTokens()) {
					String fileUrl = st.nextToken();
					messageBodyPart = new MimeBodyPart();

					DataSource source = new FileDataSource(fileUrl);
					File file = new File(fileUrl);
					String filename = file.getName();

					messageBodyPart.setDataHandler(new DataHandler(source));
					filename = MimeUtility.encodeText(filename, "UTF-8", "B");
					messageBodyPart.setFileName(filename);
					multipart.addBodyPart(messageBodyPart);
				}
			}
			msg.setContent(multipart);

			// With credentials the transport is connected explicitly, since the session has no
			// Authenticator; saveChanges updates the headers before sending, and close in finally
			// releases the connection even if sending throws. Otherwise Transport.send connects
			// without logging in.
			if (checkValidity(userName) && checkValidity(password)) {
				Transport bus = session.getTransport("smtp");
				try {
					bus.connect(server, userName, password);
					msg.saveChanges();
					bus.sendMessage(msg, msg.getAllRecipients());
				} finally {
					bus.close();
				}
			} else {
				Transport.send(msg);
			}
		} catch (Exception mex) {
			// Any failure is printed and its message returned; toString stands in when the
			// exception has no message, so the caller gets non-null text on every failure.
			mex.printStackTrace();
			if (mex.getMessage() == null)
				return mex.toString();
			return mex.getMessage();
		}
		return null;
	}

	/**
	 * To check the user & pass values for valid data
	 * 
	 * @param value
	 * @return true if the value is neither null nor blank
	 */
	private boolean checkValidity(String value) {
		if (value == null || value.trim().equals("")) {
			return false;
		} else {
			return true;
		}
	}

}
