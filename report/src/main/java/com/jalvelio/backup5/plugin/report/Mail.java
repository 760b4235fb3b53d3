package com.jalvelio.backup5.plugin.report;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * A report mail; MailServer sends it.
 */
public class Mail extends MimeMessage {
  public Mail() {
    super(Session.getInstance(new Properties()));
  }
}
