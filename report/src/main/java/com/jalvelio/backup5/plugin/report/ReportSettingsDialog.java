/*
 * Builds a modal form of the report's settings: each boolean key gets a check box and each text
 * key gets a labelled field. All of them are filled from the user settings and recorded in maps by
 * key. OK writes every control back as a string, re-encodes the password and asks the core factory
 * to save. Cancel only hides the dialog, so any edits are dropped. Each control is named after its
 * key, so it can be found by that name.
 */
package com.jalvelio.backup5.plugin.report;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.convert.Base64;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that edits the report's notify.* settings; OK saves them.
 */
public class ReportSettingsDialog extends JDialog {
  /**
   * Insertion-ordered maps from setting key to control; save() walks them in the order the
   * controls were added.
   */
  private final Map<String, JCheckBox> flags = new LinkedHashMap<>();
  private final Map<String, JTextComponent> texts = new LinkedHashMap<>();

  public ReportSettingsDialog(JFrame owner) {
    // The third argument makes the dialog modal, so setVisible(true) blocks its caller until OK or
    // Cancel hides it.
    super(owner, $S("R_S_D_plugin_title"), true);
    final UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
    // Two columns, a label and then a field, with the field column growing to fill; check boxes
    // span both columns.
    JPanel panel = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
    getContentPane().add(panel, BorderLayout.CENTER);

    flag(panel, settings, ReportPlugin.USE_NOTIFICATION_BOOL, "R_S_D_use_notification");
    text(panel, settings, ReportPlugin.SMTP_SERVER_STR, "R_S_D_smtp_server", new JTextField(25));
    flag(panel, settings, ReportPlugin.SMTP_STARTTLS, "R_S_D_starttls");
    flag(panel, settings, ReportPlugin.SMTP_AUTH_REQUIRED_BOOL, "R_S_D_auth_required");
    text(panel, settings, ReportPlugin.SMTP_AUTH_USERNAME_STR, "R_S_D_auth_username", new JTextField(25));
    JPasswordField password = new JPasswordField(25);
    // text() fills this field with the stored, encoded string, so the next line must run after it
    // to show the decoded password instead.
    text(panel, settings, ReportPlugin.SMTP_AUTH_PASSWORD_STR, "R_S_D_auth_password", password);
    // The password is kept Base64-encoded in the settings.
    password.setText(new String(Base64.decode(settings.getString(ReportPlugin.SMTP_AUTH_PASSWORD_STR, "").getBytes())));
    text(panel, settings, ReportPlugin.TO_FIELD_STR, "R_S_D_to", new JTextField(25));
    text(panel, settings, ReportPlugin.FROM_FIELD_STR, "R_S_D_from", new JTextField(25));
    flag(panel, settings, ReportPlugin.NOTIFY_SUCCESS_BOOL, "R_S_D_notify_success");
    text(panel, settings, ReportPlugin.SUCCESS_SUBJECT_STR, "R_S_D_success_subject", new JTextField(25));
    flag(panel, settings, ReportPlugin.NOTIFY_FAIL_BOOL, "R_S_D_notify_fail");
    text(panel, settings, ReportPlugin.FAIL_SUBJECT_STR, "R_S_D_fail_subject", new JTextField(25));
    flag(panel, settings, ReportPlugin.APPEND_SUBJECT_BOOL, "R_S_D_append_subject");
    flag(panel, settings, ReportPlugin.APPEND_WARNINGS_BOOL, "R_S_D_append_warnings");
    flag(panel, settings, ReportPlugin.APPEND_ERRORS_BOOL, "R_S_D_append_errors");
    text(panel, settings, ReportPlugin.APPEND_SUFFIX_STR, "R_S_D_append_suffix", new JTextField(25));
    flag(panel, settings, ReportPlugin.ATTACH_LOG, "R_S_D_attach_log");
    flag(panel, settings, ReportPlugin.ATTACH_LOG_SUMMARY, "R_S_D_attach_summary");
    flag(panel, settings, ReportPlugin.ATTACH_SELECTION, "R_S_D_attach_selection");

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    getContentPane().add(buttons, BorderLayout.SOUTH);
    JButton ok = new JButton($S("Ok"));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        save(settings);
        setVisible(false);
      }
    });
    JButton cancel = new JButton($S("Cancel"));
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    buttons.add(ok);
    buttons.add(cancel);
    // Pressing Enter in a field triggers OK, which also saves.
    getRootPane().setDefaultButton(ok);
    // pack() runs before setLocationRelativeTo so that the centring uses the final size.
    pack();
    setLocationRelativeTo(owner);
  }

  private void flag(JPanel panel, UserSettings settings, String key, String labelKey) {
    // A key with no stored value shows as unchecked.
    JCheckBox box = new JCheckBox($S(labelKey), settings.getBoolean(key, false));
    box.setName(key);
    panel.add(box, "span 2");
    flags.put(key, box);
  }

  private void text(JPanel panel, UserSettings settings, String key, String labelKey, JTextComponent field) {
    // A key with no stored value shows as empty text.
    field.setText(settings.getString(key, ""));
    field.setName(key);
    panel.add(new JLabel($S(labelKey)));
    panel.add(field);
    texts.put(key, field);
  }

  private void save(UserSettings settings) {
    for (Map.Entry<String, JCheckBox> flag : flags.entrySet()) {
      // Booleans are stored as the strings "true" or "false".
      settings.setString(flag.getKey(), Boolean.toString(flag.getValue().isSelected()));
    }
    for (Map.Entry<String, JTextComponent> text : texts.entrySet()) {
      // This loop also writes the password in plain, trimmed form, so the lines below must come
      // after it for the encoded value to replace that.
      settings.setString(text.getKey(), text.getValue().getText().trim());
    }
    String password = texts.get(ReportPlugin.SMTP_AUTH_PASSWORD_STR).getText();
    // Encodes the untrimmed password text, so any leading or trailing spaces are kept in the
    // stored value.
    settings.setString(ReportPlugin.SMTP_AUTH_PASSWORD_STR, Base64.encode(password.getBytes()));
    Manager.getInstance().getCoreFactory().saveUserSettings();
  }
}
