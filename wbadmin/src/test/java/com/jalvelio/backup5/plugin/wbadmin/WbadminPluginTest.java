/*
 * Drives WbadminPlugin through the shared backup event dispatcher, with the registry kept as
 * folders under registry and SplitVHD.exe copied from the stubs build. Before each test the dump,
 * temporary VHD, registry and log folders are cleared, the wbengine key is created so that Windows
 * Server Backup counts as installed, and the plug-in is enabled with splitting before init
 * registers its handler. A test dispatches a start event, inspects the renamed and split dump, the
 * index and the log, then dispatches the finish event and checks the names that are put back.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.BackupSet;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.os.windows.api.types.Guid;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WbadminPluginTest {
	private static final File DUMP_ROOT = new File("E:\\WindowsImageBackup");
	private static final File REGISTRY = new File("registry");
	/**
	 * The folder whose presence marks Windows Server Backup as installed; the third test deletes
	 * it to get the not-installed message.
	 */
	private static final File WBENGINE = new File(REGISTRY, "HKEY_LOCAL_MACHINE/SYSTEM/CurrentControlSet/Services/wbengine");

	private final WbadminPlugin plugin = new WbadminPlugin(new Manifest());
	/**
	 * The dispatcher belongs to the Manager singleton, so the handler added by init stays on it
	 * until stop removes it after each test.
	 */
	private final BackupEventDispatcher dispatcher = Manager.getInstance().getCoreFactory().getBackupEventDispatcher();

	@Before
	public void prepare() throws Exception {
		// Removes what an earlier run left, so the listings and counts asserted below see only
		// this run's dump.
		for (File old : new File[] {DUMP_ROOT, new File("E:\\vhdtemp"), REGISTRY, new File("logs")}) {
			FileUtils.forceDirectoryDelete(old);
		}
		assertTrue(WBENGINE.mkdirs());
		// RegKey resolves keys against this property, so the keys the plug-in opens are the
		// folders under registry.
		System.setProperty("jalvelio.registry.root", REGISTRY.getPath());
		// The path is relative to the working folder, so the tests must run two levels below the
		// folder that holds stubs.
		Files.copy(new File("../../stubs/bin/SplitVHD.exe").toPath(), new File("SplitVHD.exe").toPath(), StandardCopyOption.REPLACE_EXISTING);
		set(Settings.ENABLED_BOOL, "true");
		set(Settings.SPLIT_VHD_FILES_BOOL, "true");
		set(Settings.TARGET_VOLUME_STR, "E:");
		// The handler reads the settings set above through a new Settings each time it asks for
		// them.
		plugin.init();
	}

	@After
	public void stopPlugin() {
		plugin.stop();
	}

	private static void set(String key, String value) {
		Manager.getInstance().getCoreFactory().getUserSettings().setString(key, value);
	}

	private static File systemStateFolder() {
		// File.listFiles gives no fixed order, so this expects exactly one entry at each of the
		// two levels under the dump root.
		return DUMP_ROOT.listFiles()[0].listFiles()[0];
	}

	private String log(BackupProcessor processor) throws Exception {
		return new String(Files.readAllBytes(processor.getLogger().getFile().toPath()), "UTF-8");
	}

	private BackupProcessor start() {
		// A set named Default, the set the plug-in dumps for, with a null GUID.
		BackupSet set = new BackupSet("Default", Guid.IID_NULL);
		// nanoTime gives each start its own log name, so a second start within one test, as in the
		// third test, writes to a new log file.
		BackupProcessor processor = new BackupProcessor(set, new Logger(set, "backup_" + System.nanoTime()));
		// The tests inspect the dump as soon as start() returns, so the handler's work for this
		// event must be done when dispatch returns.
		dispatcher.dispatch(new BackupEvent(processor, 1, set));
		return processor;
	}

	private void finish(BackupProcessor processor) {
		// Uses the same processor and set as the start; after it the test expects the dump's
		// original folder names back.
		dispatcher.dispatch(new BackupEvent(processor, 0, processor.getBackupSet()));
	}

	@Test
	public void dumpIsRenamedSplitIndexedAndRestoredAtThreadExit() throws Exception {
		BackupProcessor processor = start();
		File root = systemStateFolder();
		File dated = new File(root, WbadminPlugin.DATE_FOLDER_NAME);
		// The VHDs wait in E:\vhdtemp; their split parts stand in folders named after them.
		String[] splitFolders = dated.list();
		// Two VHDs in the dump give two part folders here and two waiting files in E:\vhdtemp.
		assertEquals(2, splitFolders.length);
		assertEquals(2, new File("E:\\vhdtemp").list().length);
		String original = null;
		// While the backup runs, no folder may still carry wbadmin's "Backup ..." name, since it
		// now carries DATE_FOLDER_NAME.
		for (String name : root.list()) {
			if (name.startsWith("Backup ")) {
				original = name;
			}
		}
		assertEquals(null, original);
		// Its version line is used at the end to work out the name the dump folder must get back.
		String restore = new String(Files.readAllBytes(new File(root, "restore.txt").toPath()), "UTF-8");
		assertTrue(restore, restore.contains("- run combine.bat"));
		assertEquals(3, new File(dated, splitFolders[0]).list().length);
		// combine.bat, which restore.txt tells to run, must exist at the path \combine.bat.
		assertTrue(new File("\\combine.bat").isFile());

		// After this event the processor holds index operations, run here into a new store file;
		// the try closes the store before the database is read.
		dispatcher.dispatch(new BackupEvent(processor, 21, processor.getBackupSet()));
		File index = new File("index-" + System.nanoTime() + ".db");
		try (Sqlite2SelectionIndexingStore store = new Sqlite2SelectionIndexingStore(index)) {
			processor.runIndexOperations(store);
		}
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + index.getPath());
			 ResultSet counts = connection.createStatement().executeQuery("SELECT SUM(folder), COUNT(*) - SUM(folder) FROM entry")) {
			// SUM(folder) counts the folder rows, folder being 1 or 0, and the remaining rows are
			// files; six and seven match the log line checked next.
			assertEquals(6, counts.getInt(1));
			assertEquals(7, counts.getInt(2));
		}
		assertTrue(log(processor), log(processor).contains("6 folders and 7 files in 6.0 MB added to the index"));

		finish(processor);
		// Finish must remove the dated folder again.
		assertFalse(dated.exists());
		String[] restored = null;
		// The restored "Backup ..." folder holds the joined VHDs under their own names, so
		// stripping .vhd and sorting must give the part-folder names seen during the backup.
		for (File folder : root.listFiles()) {
			if (folder.getName().startsWith("Backup ")) {
				restored = folder.list();
				java.util.Arrays.sort(restored);
				for (int i = 0; i < restored.length; i++) {
					restored[i] = restored[i].replace(".vhd", "");
				}
			}
		}
		java.util.Arrays.sort(splitFolders);
		assertArrayEquals(splitFolders, restored);
		// Rebuilds the expected name from restore.txt: -version:MM/DD/YYYY-HH:MM becomes Backup
		// YYYY-MM-DD HHMM; either of the two entries in root may carry it, since listing order is
		// not fixed.
		String stamp = restore.replaceAll("(?s).*-version:(\\d\\d)/(\\d\\d)/(\\d{4})-(\\d\\d):(\\d\\d).*", "Backup $3-$1-$2 $4$5");
		assertTrue(stamp, root.list()[0].startsWith(stamp) || root.list()[1].startsWith(stamp));
	}

	@Test
	public void aDumpThatCannotBeRenamedFailsTheDumpAndIsLeftAsItIs() throws Exception {
		set(Settings.SPLIT_VHD_FILES_BOOL, "false");
		set(Settings.WAIT_RENAME_MINUTES_INT, "0");
		// The date folder name points into a folder that doesn't exist, so the rename can't
		// succeed; the plug-in's own handler is removed first so that only this one reacts.
		BackupHandler handler = new BackupHandler(plugin.getMetaInfo(),
				() -> new Settings(Manager.getInstance().getCoreFactory().getUserSettings()), "missing/" + WbadminPlugin.DATE_FOLDER_NAME);
		plugin.stop();
		dispatcher.add(handler);
		try {
			BackupProcessor processor = start();
			// The failure is logged, no restore.txt is written, and after finish the dump keeps
			// wbadmin's "Backup ..." name.
			assertTrue(log(processor), log(processor).contains("System state backup failed: Unable to rename date folder"));
			assertFalse(new File(systemStateFolder(), "restore.txt").exists());
			finish(processor);
			assertTrue(systemStateFolder().list()[0].startsWith("Backup "));
		} finally {
			dispatcher.remove(handler);
		}
	}

	@Test
	public void missingWindowsServerBackupIsLoggedAndDisabledPluginDoesNothing() throws Exception {
		// Without the wbengine key the plug-in must only log that Windows Server Backup is
		// missing; the backup's error stays 0.
		FileUtils.forceDirectoryDelete(WBENGINE);
		BackupProcessor processor = start();
		finish(processor);
		assertTrue(log(processor), log(processor).contains("Windows Server Backup is not installed on this computer"));
		assertEquals(0, processor.getError());

		set(Settings.ENABLED_BOOL, "false");
		// With the plug-in disabled nothing is written: no log file for this processor and no dump
		// root.
		processor = start();
		finish(processor);
		assertFalse(processor.getLogger().getFile().exists());
		assertFalse(DUMP_ROOT.exists());
	}

	@Test
	public void dumpFolderIsCreatedAndClearedOnAVolume() throws Exception {
		WbadminInvoker invoker = new WbadminInvoker();
		// createDumpFolder takes a drive letter and clearDumpFolder a volume root; clearing must
		// empty WindowsImageBackup of folders and loose files alike while keeping the folder
		// itself.
		File created = invoker.createDumpFolder("E");
		assertEquals(DUMP_ROOT.getAbsoluteFile(), created.getAbsoluteFile());
		assertTrue(new File(created, "host/SystemStateBackup").mkdirs());
		assertTrue(new File(created, "loose.txt").createNewFile());
		invoker.clearDumpFolder("E:\\");
		assertArrayEquals(new String[0], created.list());
	}
}
