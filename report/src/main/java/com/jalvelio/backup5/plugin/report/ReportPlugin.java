/*
 * Turns the end of a backup into an optional HTML email report, and adds a menu entry that opens
 * the report settings dialog. init registers the plugin with the backup event dispatcher; stop
 * removes it. handleBackupEvent reacts to two event ids. It reads the newest .log file for the
 * backup set and writes a temporary HTML summary. It then builds a success or failure mail from
 * user settings and sends it over SMTP. Per-run state is kept in instance fields, so the summary
 * and subject methods depend on handleBackupEvent having set it first: the localized bundle, the
 * set GUID, the error and warning flags and the finish stamp.
 */
package com.jalvelio.backup5.plugin.report;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.todeprecate.GuiPlugin;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.wizard.SetupConfigurable;
import com.jalvelio.util.convert.Base64;
import com.jalvelio.util.os.windows.api.types.Guid;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.Manifest;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

public class ReportPlugin extends AbstractPlugin implements GuiPlugin, ActionListener, BackupEventListener {
  private static final Logger log4j = Logger.getLogger(ReportPlugin.class);
  
  /**
   * Set by initGUI and used as the parent window of the settings dialog opened from the menu item.
   */
  private JFrame owner;
  
  /**
   * Keys into UserSettings read while building and sending a report; keys with a BOOL suffix are
   * read with getBoolean, those with STR with getString, and each read supplies its own default.
   */
  public static final String SMTP_SERVER_STR = "notify.smtp.server";
  
  public static final String SMTP_STARTTLS = "notify.smtp.starttls";
  
  public static final String SMTP_AUTH_REQUIRED_BOOL = "notify.smtp.auth.required";
  
  public static final String SMTP_AUTH_USERNAME_STR = "notify.smtp.auth.username";
  
  /**
   * The stored password is read as Base64 and decoded in createAndSendMail before it is handed to
   * the mail server.
   */
  public static final String SMTP_AUTH_PASSWORD_STR = "notify.smtp.auth.password";
  
  public static final String TO_FIELD_STR = "notify.mail.tofield";
  
  public static final String FROM_FIELD_STR = "notify.mail.fromfield";
  
  public static final String FAIL_SUBJECT_STR = "notify.mail.fail.subject";
  
  public static final String SUCCESS_SUBJECT_STR = "notify.mail.success.subject";
  
  public static final String APPEND_SUBJECT_BOOL = "notify.append.subject";
  
  public static final String APPEND_ERRORS_BOOL = "notify.append.errors";
  
  public static final String APPEND_WARNINGS_BOOL = "notify.append.warnings";
  
  public static final String APPEND_SUFFIX_STR = "notify.append.suffix";
  
  public static final String USE_NOTIFICATION_BOOL = "notify.mail";
  
  public static final String NOTIFY_FAIL_BOOL = "notify.mail.fail";
  
  public static final String NOTIFY_SUCCESS_BOOL = "notify.mail.success";
  
  public static final String ATTACH_LOG = "notify.attach.log";
  
  public static final String ATTACH_LOG_SUMMARY = "notify.attach.summary";
  
  public static final String ATTACH_SELECTION = "notify.attach.selection";
  
  public static final String LOG_PREFIX = "[Notification Plugin] ";
  
  public static final boolean DEBUG = false;
  
  /**
   * HTML fragments shared by the mail body and the summary attachment, so both render the log
   * lines the same way.
   */
  private static final String BODY_START = "<html><body>";
  
  private static final String BODY_END = "</body></html>";
  
  private static final String LINE_BREAK = "<br>";
  
  private static final String HR = "<hr noshade size=\"2\">";
  
  /**
   * Reassigned on every handled event, so getEmailSuccessSummary, scanLogFile and
   * scanForErrorsAndWarnings need handleBackupEvent to have run first.
   */
  private MessageBundle logmessages;
  
  /**
   * Cleared at the start of scanLogFile and set by scanForErrorsAndWarnings;
   * determineSuccessSubject reads both flags to decide what to append to the subject.
   */
  private boolean errorsLogged = false;
  
  private boolean warningsLogged = false;
  
  /**
   * Temporary HTML summary written by scanLogFile, attached when only a summary is wanted, and
   * deleted at the end of each handled event.
   */
  private File summaryLogFile;
  
  /**
   * Chooses the log subdirectory in getLogFile; it must be set before any log lookup.
   */
  private String backupsetGUID = null;
  
  private DateFormat timeStampFormat = null;
  
  /**
   * Filled on event id 8 and cleared after each report or when notification is off, so one
   * backup's finish time does not leak into the next.
   */
  private String backupFinishedStamp = null;
  
  public ReportPlugin(Manifest pluginManifest) {
    super(pluginManifest, "19");
  }
  
  private String getTimeStampLine() {
    // Without a recorded finish stamp the line shows the current time instead; timeStampFormat is
    // created in init, so init must run before this is called.
    if (this.backupFinishedStamp == null)
      return "Sent at: " + this.timeStampFormat.format(new Date()) + "<p>"; 
    return "Backup completed at: " + this.backupFinishedStamp + "<p>";
  }
  
  public List<Action> getToolBarActions() {
    return null;
  }
  
  public void init() throws PluginException {
    // Registration makes handleBackupEvent receive every backup event until stop removes it.
    Manager.getInstance().getCoreFactory().getBackupEventDispatcher().add(this);
    try {
      MessageBundle res = AppLocale.getCurrent().getMainRes();
      // The localized pattern is used when present; any failure, such as a missing key or a bad
      // pattern, falls back to a medium time-only format.
      String pattern = res.getString("log_date_time_format");
      this.timeStampFormat = new SimpleDateFormat(pattern);
    } catch (Exception e) {
      this.timeStampFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    } 
    addInterfaceSupport(SetupConfigurable.class, new SetupWizardSupport(getMetaInfo()));
  }
  
  public void initGUI(JFrame parent, JToolBar bar, JTabbedPane tabs) throws PluginException {
    this.owner = parent;
    JMenuBar menubar = parent.getJMenuBar();
    // Finds the top-level menu named "settingsMenu" by component name, not by label, so localized
    // titles do not matter.
    int cnt = menubar.getMenuCount();
    JMenu settingsMenu = null;
    for (int i = 0; i < cnt; i++) {
      JMenu menu = menubar.getMenu(i);
      String name = menu.getName();
      if (name != null && name.equals("settingsMenu")) {
        settingsMenu = menu;
        break;
      } 
    } 
    if (settingsMenu != null) {
      Component comp = findMenuComponent(settingsMenu, "pluginMenu");
      MessageBundle messages = AppLocale.getCurrent().getMainRes();
      JMenuItem menuItem = new JMenuItem(messages.getString("R_S_D_plugin_title"));
      menuItem.setActionCommand("reportSettings");
      menuItem.addActionListener(this);
      // The item goes into a "pluginMenu" submenu when one exists, making it visible; otherwise it
      // is added straight to the settings menu.
      if (comp != null) {
        JMenu pluginMenu = (JMenu)comp;
        pluginMenu.setVisible(true);
        pluginMenu.add(menuItem);
      } else {
        settingsMenu.add(menuItem);
      } 
    } else {
      // A frame without a settings menu makes GUI setup fail instead of silently leaving the
      // dialog unreachable.
      throw new PluginException(this, "settings menu not found");
    } 
  }
  
  /**
   * Returns the first direct child whose name matches, or null; nested submenus are not searched.
   */
  private Component findMenuComponent(JMenu menu, String menuName) {
    int cnt = menu.getMenuComponentCount();
    for (int i = 0; i < cnt; i++) {
      Component comp = menu.getMenuComponent(i);
      String name = comp.getName();
      if (name != null && name.equals(menuName))
        return comp; 
    } 
    return null;
  }
  
  public void stop() {
    Manager.getInstance().getCoreFactory().getBackupEventDispatcher().remove(this);
  }
  
  /**
   * Every action from this listener opens the dialog; the "reportSettings" command string is not
   * checked.
   */
  public void actionPerformed(ActionEvent e) {
    ReportSettingsDialog dialog = new ReportSettingsDialog(this.owner);
    dialog.setVisible(true);
  }
  
  public void handleBackupEvent(BackupEvent be) {
    // Event id 8 only records when the backup finished; the mail is produced solely on id 14, and
    // all other ids are ignored.
    if (be.getId() == 8)
      this.backupFinishedStamp = this.timeStampFormat.format(new Date()); 
    if (be.getId() != 14)
      return; 
    log4j.debug("*EPILOGUE EVENT RECEIVED*");
    UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
    Properties account = Manager.getInstance().getCoreFactory().getAccountSettings();
    this.logmessages = AppLocale.getCurrent().getLogRes();
    // With notifications off, the stamp is reset so the next run starts clean, and nothing is read
    // or sent.
    if (!settings.getBoolean(USE_NOTIFICATION_BOOL, false)) {
      this.backupFinishedStamp = null;
      return;
    } 
    BackupProcessor bp = (BackupProcessor)be.getSource();
    // The GUID is saved before any log access because getLogFile picks the log directory from it.
    this.backupsetGUID = be.getBackupSet().getId().getGUID().toString();
    com.jalvelio.agentframework.logging.Logger logger = bp.getLogger();
    try {
      try {
        // scanLogFile must run before the mail is built: it writes the summary attachment and sets
        // the error and warning flags used for the subject. A failure here is logged, and the mail
        // is still attempted.
        this.summaryLogFile = scanLogFile(getLogFile(), bp.getBackupStats().isSegmentedBackup());
      } catch (IOException e) {
        log4j.error(LOG_PREFIX + "failed to read log file.", e);
        logger.prlogErr(LOG_PREFIX + "failed to read log file: " + e.getMessage());
      } catch (Exception e) {
        log4j.error(LOG_PREFIX + e.getMessage(), e);
        logger.prlogErr(LOG_PREFIX + e.getMessage());
      } 
      boolean attachLogFile = settings.getBoolean(ATTACH_LOG, false);
      boolean justSummary = settings.getBoolean(ATTACH_LOG_SUMMARY, false);
      boolean attachSelection = settings.getBoolean(ATTACH_SELECTION, false);
      // A nonzero processor error selects the failure mail, sent only if failure notices are on.
      // Otherwise the success mail is sent only if success notices are on.
      int error = bp.getError();
      if (error != 0) {
        if (settings.getBoolean(NOTIFY_FAIL_BOOL, false))
          try {
            // Failure subject is the configured text plus the account user in brackets; with no
            // configured text it reads "empty [user]".
            createAndSendMail(settings.getString(FAIL_SUBJECT_STR, "empty") + " [" + account
                .getProperty("suser", "") + "]", false, attachLogFile, attachSelection, justSummary, bp
                .getBackupStats().isSegmentedBackup());
          } catch (Exception e) {
            log4j.error(LOG_PREFIX + "failed to send notification", e);
            logger.logError(LOG_PREFIX + "failed to send notification: " + e.getMessage());
          }  
      } else if (settings.getBoolean(NOTIFY_SUCCESS_BOOL, false)) {
        try {
          String subject = determineSuccessSubject(settings, account, bp);
          createAndSendMail(subject, true, attachLogFile, attachSelection, justSummary, bp.getBackupStats().isSegmentedBackup());
        } catch (Exception e) {
          log4j.error(LOG_PREFIX + "failed to send notification", e);
          logger.logError(LOG_PREFIX + "failed to send notification: " + e.getMessage());
        } 
      } 
    } finally {
      // Deleting in finally removes the temporary summary even when sending throws.
      if (this.summaryLogFile != null)
        this.summaryLogFile.delete(); 
    } 
    this.backupFinishedStamp = null;
  }
  
  /**
   * Parsing the recipients and sender happens outside the inner try, so an AddressException
   * reaches the caller unwrapped. Every later failure is rethrown as a MessagingException carrying
   * the original cause.
   */
  public void createAndSendMail(String subject, boolean success, boolean attachLogFile, boolean attachSelection, boolean justSummary, boolean segmented) throws MessagingException {
    UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
    InternetAddress[] inetAddresses = parseAddresses(settings.getString(TO_FIELD_STR, ""));
    Mail mail = new Mail();
    mail.setSubject(subject);
    mail.setFrom(new InternetAddress(settings.getString(FROM_FIELD_STR, "")));
    mail.setRecipients(Message.RecipientType.TO, inetAddresses);
    mail.setSentDate(new Date());
    try {
      MimeMultipart multiPart = new MimeMultipart();
      MimeBodyPart messageBody = new MimeBodyPart();
      String summary;
      if (success) {
        summary = getEmailSuccessSummary(getLogFile(), segmented);
      } else {
        summary = getEmailFailureSummary(getLogFile());
      } 
      messageBody.setContent(BODY_START + getTimeStampLine() + summary + BODY_END, "text/html");
      multiPart.addBodyPart(messageBody);
      // The summary and the full log are alternatives chosen by justSummary; the selection file is
      // added only when log attachment is also enabled.
      if (attachLogFile && justSummary)
        attachSummaryFile(multiPart); 
      if (attachLogFile && !justSummary)
        attachLogFile(multiPart); 
      if (attachLogFile && attachSelection)
        attachSelectionFile(multiPart); 
      mail.setContent(multiPart);
      String smtpServer = settings.getString(SMTP_SERVER_STR, "");
      boolean authRequired = settings.getBoolean(SMTP_AUTH_REQUIRED_BOOL, false);
      boolean startTLS = settings.getBoolean(SMTP_STARTTLS, false);
      MailServer server = new MailServer(smtpServer);
      server.setStartTLS(startTLS);
      // Without authentication the mail is sent once and the method returns; credentials are not
      // read at all.
      if (!authRequired) {
        server.send(mail);
        return;
      } 
      String username = settings.getString(SMTP_AUTH_USERNAME_STR, "");
      String passwordEncoded = settings.getString(SMTP_AUTH_PASSWORD_STR, "");
      String passwordDecoded = new String(Base64.decode(passwordEncoded.getBytes()));
      server.setAuthentication(new PasswordAuthentication(username, passwordDecoded));
      try {
        server.send(mail);
      } catch (AuthenticationFailedException e) {
        // When login with the decoded password is rejected, the stored value is tried as-is. If
        // that works, it is saved back Base64-encoded so later runs decode it. A second rejection
        // propagates and is wrapped below.
        server.setAuthentication(new PasswordAuthentication(username, passwordEncoded));
        server.send(mail);
        settings.setString(SMTP_AUTH_PASSWORD_STR, Base64.encode(passwordEncoded.getBytes()));
        Manager.getInstance().getCoreFactory().saveUserSettings();
      } 
    } catch (Exception e) {
      throw new MessagingException(e.getMessage(), e);
    } 
  }
  
  /**
   * Copies the log from the first line containing the summary phrase through to the end, with a
   * localized header placed before it. If the phrase never appears, only the empty quote wrapper
   * and rule are returned.
   */
  private String getEmailSuccessSummary(File logFile, boolean segmented) throws IOException {
    StringBuilder summary = new StringBuilder();
    String startPhrase;
    if (segmented) {
      startPhrase = this.logmessages.getString("B_P_Segment_overall_summary_header");
    } else {
      startPhrase = this.logmessages.getString("B_P_Backup_summary_header");
    } 
    summary.append("<p><quote>");
    BufferedReader reader = null;
    boolean startFound = false;
    try {
      reader = new BufferedReader(new FileReader(logFile));
      String line;
      while ((line = reader.readLine()) != null) {
        if (!startFound) {
          if (!line.contains(startPhrase))
            continue; 
          startFound = true;
          summary.append(this.logmessages.getString("R_P_Backup_summary_header"));
        } 
        summary.append(line).append(LINE_BREAK);
      } 
    } finally {
      if (reader != null)
        try {
          reader.close();
        } catch (IOException e) {
          log4j.warn("Failed to close log file reader.", e);
        }  
    } 
    summary.append(LINE_BREAK).append(HR).append("</quote></p>");
    return summary.toString();
  }
  
  /**
   * Builds the failure body as a localized heading and a rule, followed by every error and warning
   * line found in the log.
   */
  private String getEmailFailureSummary(File logFile) throws IOException {
    StringBuilder summary = new StringBuilder();
    summary.append(this.logmessages.getString("R_P_Report_backup_failed"));
    summary.append(LINE_BREAK).append(HR);
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(logFile));
      scanForErrorsAndWarnings(reader, summary);
    } finally {
      if (reader != null)
        try {
          reader.close();
        } catch (IOException e) {
          log4j.warn("Failed to close summary log file reader.", e);
        }  
    } 
    return summary.toString();
  }
  
  /**
   * Example: with warnings and errors both enabled and both found, and suffix "(see log)", the
   * result is "Backup Completed [user] - Warnings, Errors (see log)". With an empty suffix a
   * trailing space remains.
   */
  private String determineSuccessSubject(UserSettings settings, Properties account, BackupProcessor bp) {
    StringBuilder subject = new StringBuilder();
    subject.append(settings.getString(SUCCESS_SUBJECT_STR, "Backup Completed"))
      .append(" [").append(account.getProperty("suser", "")).append("]");
    if (settings.getBoolean(APPEND_SUBJECT_BOOL, false)) {
      boolean appended = false;
      // Warnings count when files were skipped, when the backup analysis reports warnings, or when
      // the log scan found warning lines.
      if (settings.getBoolean(APPEND_WARNINGS_BOOL, false) && (bp
        .getBackupStats().skippedFiles > 0 || bp
        .getBackupStats().backupAnalysis.hasWarnings() || this.warningsLogged)) {
        subject.append(" - ");
        subject.append("Warnings");
        appended = true;
      } 
      // The separator depends on whether Warnings was already added: ", " after it, " - "
      // otherwise.
      if (settings.getBoolean(APPEND_ERRORS_BOOL, false) && (bp
        .getBackupStats().backupAnalysis.hasExceptions() || this.errorsLogged)) {
        if (appended) {
          subject.append(", ");
        } else {
          subject.append(" - ");
        } 
        subject.append("Errors");
        appended = true;
      } 
      if (appended)
        subject.append(" ").append(settings.getString(APPEND_SUFFIX_STR, "")); 
    } 
    return subject.toString();
  }
  
  /**
   * Splits on commas and semicolons and trims each part, so "x, y;z" gives three addresses. Empty
   * tokens from repeated separators are dropped, an empty string gives an empty array, and the
   * first invalid entry throws.
   */
  protected static InternetAddress[] parseAddresses(String addressStr) throws AddressException {
    StringTokenizer tokens = new StringTokenizer(addressStr, ",;");
    List<InternetAddress> addresses = new ArrayList<>();
    while (tokens.hasMoreTokens()) {
      InternetAddress address = new InternetAddress(tokens.nextToken().trim());
      addresses.add(address);
    } 
    return addresses.toArray(new InternetAddress[addresses.size()]);
  }
  
  private void attachSelectionFile(MimeMultipart multipart) throws Exception {
    File selectionFile = getSelectionFile();
    MimeBodyPart attachment = new MimeBodyPart();
    attachment.setDataHandler(new DataHandler(new FileDataSource(selectionFile)));
    attachment.setFileName(selectionFile.getName());
    multipart.addBodyPart(attachment);
  }
  
  /**
   * Exports the backup set selection to "selection.htm" in the install directory on each call,
   * replacing any earlier export there.
   */
  private File getSelectionFile() throws Exception {
    File selectFile = new File(Files.getInstallDir().getAbsolutePath(), "selection.htm");
    Manager.getInstance().getBackupSetManager().exportBackupsetSelection(selectFile);
    return selectFile;
  }
  
  private void attachLogFile(MimeMultipart multipart) throws Exception {
    File logFile = getLogFile();
    MimeBodyPart attachment = new MimeBodyPart();
    // The file name is set through the disposition header, and the content type is forced to plain
    // text regardless of the file contents.
    attachment.setDisposition("attachment;filename=\"" + logFile.getName() + "\"");
    attachment.setDataHandler(new DataHandler(new FileDataSource(logFile)));
    attachment.setHeader("Content-Type", "text/plain");
    multipart.addBodyPart(attachment);
  }
  
  private void attachSummaryFile(MimeMultipart multipart) throws Exception {
    MimeBodyPart attachment = new MimeBodyPart();
    // Relies on scanLogFile having produced summaryLogFile earlier in the same event.
    attachment.setDataHandler(new DataHandler(new FileDataSource(this.summaryLogFile)));
    attachment.setFileName("summary.htm");
    attachment.setHeader("Content-Type", "text/html");
    multipart.addBodyPart(attachment);
  }
  
  /**
   * Uses the log directory itself when the set GUID equals the null GUID, otherwise a subdirectory
   * named by the GUID.
   */
  private File getLogFile() throws Exception {
    File logDir = Files.getFile(Files.LOG_DIR);
    if (!this.backupsetGUID.equalsIgnoreCase(Guid.IID_NULL.toString()))
      logDir = new File(logDir, this.backupsetGUID); 
    String[] names = logDir.list(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(".log");
          }
        });
    // Names are sorted as plain strings and the last one is taken as the newest log. An empty
    // directory leaves no name to pick, so the lookup throws; handleBackupEvent's catch blocks log
    // that.
    Arrays.sort(names);
    return new File(logDir, names[names.length - 1]);
  }
  
  /**
   * Reads the log twice: once to copy the summary section, and once from the start to collect
   * error and warning lines. Both go into a timestamped temp file in the backup directory.
   */
  private File scanLogFile(File logFile, boolean segmented) throws IOException {
    File tempDir = Files.getFile(Files.BACKUP_DIR);
    // Resetting here makes the flags describe only the current log; the second pass below sets
    // them again.
    this.errorsLogged = false;
    this.warningsLogged = false;
    String startPhrase;
    if (segmented) {
      startPhrase = this.logmessages.getString("B_P_Segment_overall_summary_header");
    } else {
      startPhrase = this.logmessages.getString("B_P_Backup_summary_header");
    } 
    File tempFile = new File(tempDir, "logsummary_" + System.currentTimeMillis() + ".tmp");
    try (PrintWriter writer = new PrintWriter(new FileOutputStream(tempFile))) {
      try (BufferedReader summaryReader = new BufferedReader(new FileReader(logFile))) {
        boolean startFound = false;
        String line;
        while ((line = summaryReader.readLine()) != null) {
          if (line.contains(startPhrase)) {
            startFound = true;
            break;
          } 
        } 
        writer.println(BODY_START);
        writer.println(getTimeStampLine());
        if (startFound) {
          writer.println(this.logmessages.getString("R_P_Backup_summary_header"));
          // The break leaves the matching line in line, so the summary's first line is written
          // here before the loop copies the rest. If the phrase was never found, this whole block
          // is skipped and line is null.
          writer.println(line + LINE_BREAK);
          while ((line = summaryReader.readLine()) != null)
            writer.println(line + LINE_BREAK); 
          writer.println(LINE_BREAK + HR);
        } 
      } 
      // A second reader is needed because the first one has already been consumed up to the end of
      // the file.
      try (BufferedReader scanReader = new BufferedReader(new FileReader(logFile))) {
        scanForErrorsAndWarnings(scanReader, writer);
      } 
      writer.write(BODY_END);
    } 
    return tempFile;
  }
  
  /**
   * Takes an Appendable so the same scan can fill both the mail's StringBuilder and the summary
   * file's PrintWriter. Lines are matched only by their localized error or warning prefix at the
   * start; all other lines are skipped.
   */
  private void scanForErrorsAndWarnings(BufferedReader reader, Appendable writer) throws IOException {
    writer.append(this.logmessages.getString("R_P_Warnings_and_errors"));
    boolean linesWritten = false;
    String line, localErrorPrefix = this.logmessages.getString("L_Error");
    String localWarningPrefix = this.logmessages.getString("L_Warning");
    while ((line = reader.readLine()) != null) {
      if (line.startsWith(localErrorPrefix)) {
        this.errorsLogged = true;
      } else {
        if (!line.startsWith(localWarningPrefix))
          continue; 
        this.warningsLogged = true;
      } 
      // The quote block opens on the first matching line only. If nothing matches, a localized
      // no-warnings message is written in its place.
      if (!linesWritten)
        writer.append("<p><quote>"); 
      writer.append(line).append(LINE_BREAK);
      linesWritten = true;
    } 
    if (!linesWritten) {
      writer.append("<p><quote>").append(this.logmessages.getString("R_P_No_warnings_or_errors")).append("</quote></p>");
    } else {
      writer.append("</quote></p>");
    } 
  }
  
  public boolean supportMultipleBackupSets() {
    return true;
  }
}
