package com.jalvelio.backup5.plugin.report;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * An SMTP server, "host" or "host:port" (port 25 when left out). A refused login throws
 * javax.mail.AuthenticationFailedException.
 */
public class MailServer {
  private final String host;
  private final int port;
  private boolean startTLS;
  private PasswordAuthentication authentication;

  public MailServer(String server) {
    int colon = server.lastIndexOf(':');
    this.host = colon < 0 ? server.trim() : server.substring(0, colon).trim();
    this.port = colon < 0 ? 25 : Integer.parseInt(server.substring(colon + 1).trim());
  }

  /**
   * When set, the connection must switch to TLS before the mail is sent.
   */
  public void setStartTLS(boolean startTLS) {
    this.startTLS = startTLS;
  }

  /**
   * The login for servers that ask for one; null sends without logging in.
   */
  public void setAuthentication(PasswordAuthentication authentication) {
    this.authentication = authentication;
  }

  public void send(Mail mail) throws MessagingException {
    Properties properties = new Properties();
    properties.put("mail.smtp.host", host);
    properties.put("mail.smtp.port", Integer.toString(port));
    properties.put("mail.smtp.starttls.enable", Boolean.toString(startTLS));
    properties.put("mail.smtp.starttls.required", Boolean.toString(startTLS));
    properties.put("mail.smtp.auth", Boolean.toString(authentication != null));
    Session session = Session.getInstance(properties);
    mail.saveChanges();
    try (Transport transport = session.getTransport("smtp")) {
      if (authentication != null) {
        transport.connect(host, port, authentication.getUserName(), authentication.getPassword());
      } else {
        transport.connect();
      }
      transport.sendMessage(mail, mail.getAllRecipients());
    }
  }
}
