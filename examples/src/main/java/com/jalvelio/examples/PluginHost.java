/*
 * Builds each plug-in class named on the command line through reflection and initialises them in
 * argument order. It then sets up a Swing frame, lets every GUI plug-in add to it and shows it.
 * runBackup then creates the default backup set, registers it with the Manager and sends its
 * events through the shared dispatcher in a fixed order: started, indexing, finished, epilogue and
 * thread exited. Without --stay every plug-in is stopped and the JVM exits; with it, the frame
 * stays up until it is closed.
 */
package com.jalvelio.examples;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.BackupSet;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.agentframework.plugin.todeprecate.GuiPlugin;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.os.windows.api.types.Guid;
import com.jalvelio.util.setting.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.PropertyConfigurator;

/**
 * Does the host's part for plug-ins: loads them, shows their GUI parts in a frame and runs one
 * backup of the default set through the backup event dispatcher.
 * Usage: PluginHost [--error N] [--user NAME] [--stay] PLUGIN_CLASS...
 * The account user (--user) goes to the account settings; --stay keeps the frame open afterwards.
 */
public class PluginHost {
    public static void main(String[] args) throws Exception {
        PropertyConfigurator.configure(Settings.LOG4J);
        int error = 0;
        boolean stay = false;
        List<AbstractPlugin> plugins = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--error")) {
                // --error and --user take the next argument; if it is missing this throws
                // ArrayIndexOutOfBoundsException, and a non-number for --error throws
                // NumberFormatException.
                error = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--user")) {
                // The account user is written at once, so it is already set when the plug-ins that
                // follow are built and initialised.
                Manager.getInstance().getCoreFactory().getAccountSettings().setProperty("suser", args[++i]);
            } else if (args[i].equals("--stay")) {
                stay = true;
            } else {
                // Any other argument is a plug-in class name. It gets a manifest whose Plugin-Name
                // is the text after the last dot (a.b.Sample gives Sample), and the class needs a
                // public constructor taking a Manifest.
                Manifest manifest = new Manifest();
                manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
                manifest.getMainAttributes().putValue("Plugin-Name", args[i].substring(args[i].lastIndexOf('.') + 1));
                plugins.add((AbstractPlugin) Class.forName(args[i]).getConstructor(Manifest.class).newInstance(manifest));
            }
        }
        // Every plug-in is built before any init runs.
        for (AbstractPlugin plugin : plugins) {
            plugin.init();
        }
        final JFrame frame = new JFrame("Plug-in host");
        // invokeAndWait builds the menu bar on the event dispatch thread and returns only after
        // that is done, so the frame already has its menus when GUI plug-ins receive it.
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar menuBar = new JMenuBar();
            JMenu settingsMenu = new JMenu("Settings");
            settingsMenu.setName("settingsMenu");
            JMenu pluginMenu = new JMenu("Plug-ins");
            pluginMenu.setName("pluginMenu");
            pluginMenu.setVisible(false);
            settingsMenu.add(pluginMenu);
            menuBar.add(settingsMenu);
            frame.setJMenuBar(menuBar);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        });
        JToolBar toolBar = new JToolBar();
        JTabbedPane tabs = new JTabbedPane();
        for (AbstractPlugin plugin : plugins) {
            if (plugin instanceof GuiPlugin) {
                ((GuiPlugin) plugin).initGUI(frame, toolBar, tabs);
            }
        }
        // The tabs are added and the frame is shown only after every GUI plug-in has filled the
        // toolbar and tabs.
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(tabs);
            frame.setSize(400, 300);
            frame.setVisible(true);
        });

        // The backup runs on the main thread while the frame is visible.
        runBackup(error);

        // With --stay, main returns, but the visible frame keeps the JVM running until it is
        // closed, and EXIT_ON_CLOSE then ends the process.
        if (!stay) {
            for (AbstractPlugin plugin : plugins) {
                plugin.stop();
            }
            System.exit(0);
        }
    }

    private static void runBackup(int error) throws Exception {
        BackupSet set = new BackupSet("Default", Guid.IID_NULL);
        // getAbsoluteFile of "." ends in "/.", so its parent is the working directory itself: run
        // from /home/u/work, the set includes /home/u/work. The log folder is excluded, and the
        // LinkedHashMap keeps this order.
        set.getSelection().put(new File(".").getAbsoluteFile().getParent(), true);
        set.getSelection().put(Files.getFile(Files.LOG_DIR).getPath(), false);
        Manager.getInstance().getBackupSetManager().add(set);
        // The log name carries the start time to the second, so two runs started in the same
        // second get the same name.
        Logger logger = new Logger(set, "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
        BackupProcessor processor = new BackupProcessor(set, logger);
        BackupEventDispatcher dispatcher = Manager.getInstance().getCoreFactory().getBackupEventDispatcher();

        logger.logInfo("Backup of set " + set.getName() + " started");
        dispatcher.dispatch(new BackupEvent(processor, 1, set));
        logger.logInfo("Scanning the selection");
        logger.logWarning("File in use, skipped: pagefile.sys");
        // The counters are raised to match the warning and error just logged: one skipped file and
        // one exception.
        processor.getBackupStats().skippedFiles++;
        logger.logError("Access denied: secrets.txt");
        processor.getBackupStats().backupAnalysis.addException();
        // dispatch is synchronous, so a listener handling event 21 (indexing started) can still
        // register index operations before runIndexOperations runs them.
        dispatcher.dispatch(new BackupEvent(processor, 21, set));
        File index = new File(Files.getFile(Files.BACKUP_DIR), "index.db");
        // runIndexOperations removes each operation before running it, so each runs once; the
        // store is closed afterwards even if an operation throws.
        try (Sqlite2SelectionIndexingStore store = new Sqlite2SelectionIndexingStore(index)) {
            processor.runIndexOperations(store);
        }
        // An error already set on the processor, such as 1 from interruptBackup, wins; otherwise
        // --error applies, so --error 5 makes a clean run end with 5.
        processor.setError(processor.getError() != 0 ? processor.getError() : error);
        logger.log(AppLocale.getCurrent().getLogRes().getString("B_P_Backup_summary_header"));
        logger.log("Files backed up: 3");
        logger.log("Files skipped: " + processor.getBackupStats().skippedFiles);
        logger.log("Result: " + (processor.getError() == 0 ? "completed" : "failed with error " + processor.getError()));
        // Finished (8), epilogue (14) and thread exited (0) are sent only after the summary is in
        // the log.
        dispatcher.dispatch(new BackupEvent(processor, 8, set));
        dispatcher.dispatch(new BackupEvent(processor, 14, set));
        dispatcher.dispatch(new BackupEvent(processor, 0, set));
        System.out.println("Backup log: " + logger.getFile() + (processor.getError() != 0 ? " (error " + processor.getError() + ")" : ""));
    }
}
