/*
 * Sends one HTML mail, optionally with attachments, to each address in a comma-separated list, and
 * can run on its own thread as a Runnable. Server settings are read from a map under fixed keys
 * and handed to Smtp, which builds and sends each message. A failure for one recipient is printed
 * and the loop moves on to the next.
 */
package com.telbevex.fw.mail;

import java.util.HashMap;

public class SendMail implements Runnable {
	private String mailId = "";
	private String mailContent = "";
	private String subject = "";
	private String file_attachment = null;

	private HashMap<String, Object> mailServerSettings = new HashMap<String, Object>();

	public SendMail(String mailId, String subject, String mailContent, HashMap<String, Object> mailserver) {
		this.mailId = mailId;
		this.subject = subject;
		this.mailContent = mailContent;
		this.mailServerSettings = mailserver;
	}

	/**
	 * Mail with attachment
	 * 
	 * @param mailId
	 * @param subject
	 * @param mailContent
	 * @param file_attachment
	 * @param mailserver
	 */
	public SendMail(String mailId, String subject, String mailContent, String file_attachment,
			HashMap<String, Object> mailserver) {
		this.mailId = mailId;
		this.subject = subject;
		this.mailContent = mailContent;
		this.file_attachment = file_attachment;
		this.mailServerSettings = mailserver;
	}

	@Override
	public void run() {
		sendMail();
	}

	private void sendMail() {
		// Each setting is cast to String, so a non-String value under one of these keys throws
		// ClassCastException before the per-recipient try is reached.
		String server = (String) mailServerSettings.get("SMTPSERVER");
		String port = (String) mailServerSettings.get("PORT");
		String username = (String) mailServerSettings.get("USERNAME");
		String password = (String) mailServerSettings.get("PASSWORD");
		String from = (String) mailServerSettings.get("ADDRESSFROM");
		String tls = (String) mailServerSettings.get("TLS");
		// Splitting gives every recipient its own Smtp session and message; spaces around
		// addresses are not trimmed here, and an empty mailId still yields one empty entry.
		String[] mailadds = mailId.split(",");
		for (String mail : mailadds) {
			try {
				Smtp mailer = new Smtp(server, from, mail, subject, file_attachment, username, password, port, tls);
				mailer.sendMessage(mailContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
