/*
 * Drives the report plug-in end to end against a local GreenMail SMTP server that has a login for
 * the agent. Each test starts from a full set of notify.* user settings and the account user
 * "alice". It runs backups through the shared event dispatcher and checks the subject, body and
 * attachments of the mails GreenMail receives. The second test goes through the Swing menu and the
 * settings dialog to show that OK changes what the next mail uses.
 */
package com.jalvelio.backup5.plugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.BackupSet;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.util.convert.Base64;
import com.jalvelio.util.os.windows.api.types.Guid;
import com.jalvelio.util.setting.Settings;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.jar.Manifest;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReportPluginTest {
  /**
   * ServerSetupTest.SMTP is GreenMail's SMTP setup for tests; the same port is written into
   * notify.smtp.server below.
   */
  private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
  private final ReportPlugin plugin = new ReportPlugin(new Manifest());

  @Before
  public void start() throws Exception {
    // This login must match the username in the settings and the password they hold in Base64.
    greenMail.setUser("agent@example.com", "agent", "Secret123");
    greenMail.start();
    // These values shape the first expected mail: the subject "Done", the account user, "Warnings,
    // Errors" and the suffix "!", with the log and the selection attached and no summary.
    String[][] settings = {{"notify.mail", "true"}, {"notify.mail.success", "true"}, {"notify.mail.fail", "true"},
        {"notify.smtp.server", "localhost:" + ServerSetupTest.SMTP.getPort()}, {"notify.smtp.auth.required", "true"},
        {"notify.smtp.auth.username", "agent"}, {"notify.smtp.auth.password", Base64.encode("Secret123".getBytes())},
        {"notify.mail.tofield", "admin@example.com"}, {"notify.mail.fromfield", "agent@example.com"},
        {"notify.mail.success.subject", "Done"}, {"notify.mail.fail.subject", "Failed"}, {"notify.append.subject", "true"},
        {"notify.append.warnings", "true"}, {"notify.append.errors", "true"}, {"notify.append.suffix", "!"},
        {"notify.attach.log", "true"}, {"notify.attach.summary", "false"}, {"notify.attach.selection", "true"}};
    for (String[] setting : settings) {
      Settings.USER.setString(setting[0], setting[1]);
    }
    // The account user appears in brackets in every expected subject.
    Manager.getInstance().getCoreFactory().getAccountSettings().setProperty("suser", "alice");
    plugin.init();
  }

  @After
  public void stop() {
    plugin.stop();
    greenMail.stop();
  }

  /** Runs a backup of a fresh set through the dispatcher: a warning, an error, then the summary. */
  private static void backup(int error) {
    BackupSet set = new BackupSet("Set", new Guid(UUID.randomUUID()));
    set.getSelection().put("/data", true);
    Manager.getInstance().getBackupSetManager().add(set);
    Logger logger = new Logger(set, "backup_1");
    BackupProcessor processor = new BackupProcessor(set, logger);
    // The error code decides the expected outcome in these tests: 0 gives the success mail and 3
    // gives the failure mail.
    processor.setError(error);
    BackupEventDispatcher dispatcher = Manager.getInstance().getCoreFactory().getBackupEventDispatcher();
    // The log lines are written between event 1 and events 8, 14 and 0, and the expected mail
    // bodies quote those lines.
    dispatcher.dispatch(new BackupEvent(processor, 1, set));
    logger.logInfo("started");
    logger.logWarning("file in use");
    logger.logError("access denied");
    logger.log("Backup summary");
    logger.log("Files: 3");
    for (int id : new int[] {8, 14, 0}) {
      dispatcher.dispatch(new BackupEvent(processor, id, set));
    }
  }

  /**
   * Lists each MIME part as its file name when it has one, and as its body text otherwise, so the
   * first entry is the HTML body and the rest are attachment names.
   */
  private static List<String> parts(MimeMessage message) throws Exception {
    List<String> parts = new ArrayList<>();
    MimeMultipart multipart = (MimeMultipart) message.getContent();
    for (int i = 0; i < multipart.getCount(); i++) {
      String name = multipart.getBodyPart(i).getFileName();
      parts.add(name != null ? name : GreenMailUtil.getBody(multipart.getBodyPart(i)));
    }
    return parts;
  }

  @Test
  public void reportsSuccessAndFailureWithTheAttachmentsAsSetAndRetriesARefusedLogin() throws Exception {
    backup(0);
    MimeMessage success = greenMail.getReceivedMessages()[0];
    assertEquals("Done [alice] - Warnings, Errors !", success.getSubject());
    List<String> parts = parts(success);
    assertTrue(parts.get(0), parts.get(0).startsWith("<html><body>Backup completed at: "));
    assertTrue(parts.get(0), parts.get(0).contains("Backup summary<br>Files: 3<br>"));
    // backup_1.log takes its name from the logger created in backup().
    assertEquals("[backup_1.log, selection.htm]", parts.subList(1, parts.size()).toString());

    // A password stored as typed, not Base64, is tried as it is and then stored encoded.
    Settings.USER.setString("notify.smtp.auth.password", "Secret123");
    Settings.USER.setString("notify.attach.summary", "true");
    backup(3);
    MimeMessage failure = greenMail.getReceivedMessages()[1];
    assertEquals("Failed [alice]", failure.getSubject());
    parts = parts(failure);
    assertTrue(parts.get(0), parts.get(0).contains("The backup failed.</b>") && parts.get(0).contains("Warning: file in use<br>Error: access denied<br>"));
    assertEquals("[summary.htm, selection.htm]", parts.subList(1, parts.size()).toString());
    assertEquals(Base64.encode("Secret123".getBytes()), Settings.USER.getString("notify.smtp.auth.password"));

    // With notify.mail off, the third backup must send nothing, so the count stays at two.
    Settings.USER.setString("notify.mail", "false");
    backup(0);
    assertEquals(2, greenMail.getReceivedMessages().length);
  }

  @Test
  public void settingsMenuOpensTheDialogAndOkSavesWhatTheNextReportUses() throws Exception {
    final JFrame frame = new JFrame();
    final JMenu settingsMenu = new JMenu("Settings");
    final JMenu pluginMenu = new JMenu("Plug-ins");
    // The menus are built on the event thread, and initGUI is then expected to add its item to
    // pluginMenu.
    SwingUtilities.invokeAndWait(() -> {
      settingsMenu.setName("settingsMenu");
      pluginMenu.setName("pluginMenu");
      settingsMenu.add(pluginMenu);
      frame.setJMenuBar(new JMenuBar());
      frame.getJMenuBar().add(settingsMenu);
    });
    plugin.initGUI(frame, null, null);
    assertEquals("E-mail report...", pluginMenu.getItem(0).getText());
    // invokeLater, not invokeAndWait: the click opens a modal dialog whose setVisible does not
    // return until the dialog is hidden, so invokeAndWait would leave this thread waiting for a
    // close that only this thread performs.
    SwingUtilities.invokeLater(() -> pluginMenu.getItem(0).doClick());
    ReportSettingsDialog dialog = null;
    // Polls every 50 ms, up to 200 times (about 10 seconds), for a showing ReportSettingsDialog.
    for (int i = 0; i < 200 && dialog == null; i++) {
      Thread.sleep(50);
      for (Window window : Window.getWindows()) {
        if (window instanceof ReportSettingsDialog && window.isShowing()) {
          dialog = (ReportSettingsDialog) window;
        }
      }
    }
    final ReportSettingsDialog shown = dialog;
    SwingUtilities.invokeAndWait(() -> {
      find(shown, JTextField.class, "notify.mail.success.subject").setText("Nightly");
      find(shown, JCheckBox.class, "notify.append.subject").setSelected(false);
      // A null name finds the OK button; clicking it saves the edits and hides the dialog.
      find(shown, JButton.class, null).doClick();
    });
    assertFalse(shown.isShowing());
    assertEquals("Nightly", Settings.USER.getString("notify.mail.success.subject"));
    backup(0);
    // The new subject is used, and with append subject unchecked nothing is added after the
    // account user.
    assertEquals("Nightly [alice]", greenMail.getReceivedMessages()[0].getSubject());
  }

  /** The component of the type with the name, or the OK button when name is null. */
  private static <T extends java.awt.Component> T find(java.awt.Container root, Class<T> type, String name) {
    for (java.awt.Component child : root.getComponents()) {
      // A null name casts the match to JButton, so it only fits type JButton; otherwise the
      // component's name must equal name.
      if (type.isInstance(child) && (name == null ? "OK".equals(((JButton) child).getText()) : name.equals(child.getName()))) {
        return type.cast(child);
      }
      // Searches depth first in component order and returns the first match, or null when there is
      // none.
      if (child instanceof java.awt.Container) {
        T found = find((java.awt.Container) child, type, name);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
