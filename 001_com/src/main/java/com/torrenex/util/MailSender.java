package com.torrenex.util;

import com.torrenex.data.config.SmtpConfig;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a plain text mail through the SMTP server of an SmtpConfig.
 */
public final class MailSender {

	private static final Logger LOG = LoggerFactory.getLogger(MailSender.class);

	private MailSender() {
	}

	/**
	 * @param throwErrors whether a failure is thrown to the caller; otherwise it is logged
	 */
	public static void sendMail(String to, String subject, String text, SmtpConfig config, boolean throwErrors) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", config.getHost());
		props.put("mail.smtp.port", String.valueOf(config.getPort()));
		props.put("mail.smtp.auth", String.valueOf(config.isAuthenticate()));
		if (config.getEncryption() == SmtpConfig.Encryption.SSL) {
			props.put("mail.smtp.ssl.enable", "true");
		} else if (config.getEncryption() == SmtpConfig.Encryption.STARTTLS) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(config.getFromEmail()));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			message.setText(text, "UTF-8");
			message.setSentDate(new Date());
			if (config.isAuthenticate()) {
				Transport.send(message, config.getUserName(), config.getPassword());
			} else {
				Transport.send(message);
			}
		} catch (MessagingException e) {
			if (throwErrors) {
				throw e;
			}
			LOG.warn("could not send mail to " + to, e);
		}
	}
}
