/*
 * Runs a Windows Server Backup system state dump through wbadmin and prepares its output for the
 * agent's main backup, driven by backup events. On the start event for the default set it runs
 * wbadmin and renames the new dated folder to a fixed name. It can also split the VHD files with
 * the SplitVHD tool and writes restore.txt and combine.bat. On the indexing event it indexes the
 * dump. On thread exit it deletes split output, moves parked VHDs back and restores the folder's
 * original name. Per-run state lives in fields set by the start event, which the other two events
 * rely on.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.util.env.OutputGobbler;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.invoke.constructs.Function;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.FormatUtils;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class BackupHandler implements BackupEventListener {

    private static final Logger log4j = Logger.getLogger("WBAdminPlugin");

    private final PluginMetaInfo pluginMetaInfo;
    private final Function<Settings> settingsFactory;
    /**
     * Fixed name the wbadmin dated folder carries during the run; restore.txt tells the user to
     * rename it back to its original name.
     */
    private final String dateFolderName ;


    /**
     * Windows 8 and later produce .vhdx files and use SplitVHDX.exe, while older systems use .vhd
     * and SplitVHD.exe, so extension and splitter always change together.
     */
    private static String getVhdExt() {
        return OperatingSystem.isWin8Plus() ? ".vhdx" : ".vhd";
    }
    private static String getSplitter() {
        return OperatingSystem.isWin8Plus() ? "SplitVHDX.exe" : "SplitVHD.exe";
    }

	/**
	 * Together with a non-null dirToIndex, this decides whether an index operation is registered.
	 */
	private boolean backupWentThrough = false;
	private Settings settings;
	private PluginLogger logger;
	private File dirToIndex;
    /**
     * Both stay null unless doDump got past renaming and splitting; onThreadExited renames
     * newDirName back to oldDirName.
     */
    private File oldDirName;
    private File newDirName;

    /**
     * Holds the split output paths (VHD path without extension) that onThreadExited deletes;
     * vhdGuids holds the VHD base names of the latest backup and is null until doDump scans the
     * folder.
     */
    private List<String> vhdSplitDirs = new ArrayList<String>();
    private List<String> vhdGuids;

    /**
     * Appended to the target volume; VHDs are parked here during the run when splitting without
     * disk-usage optimisation.
     */
    private static final String VHDTEMP = "\\vhdtemp";

	public BackupHandler(final PluginMetaInfo pluginMetaInfo,final Function<Settings> settingsFactory, final String dateFolderName) {
        if( pluginMetaInfo==null) {
            throw new IllegalArgumentException( "Plug-in meta infomation object required");
        }
        if( settingsFactory==null ) {
            throw new IllegalArgumentException( "Settings factory object required");
        }
        if( ! StringUtils.hasLength(dateFolderName)) {
            throw new IllegalArgumentException( "Date folder name cannot be empty");
        }
        this.settingsFactory= settingsFactory;
        this.dateFolderName= dateFolderName;
        this.pluginMetaInfo= pluginMetaInfo;
    }

	@Override
	public void handleBackupEvent(BackupEvent event) {
		// Only ids 1, 0 and 21 are handled; any other event id is ignored.
		switch (event.getId()) {
		case 1: // backup started
			onBackupStarted(event);
			break;
		case 0: // thread exited
			onThreadExited();
			break;
		case 21: // indexing started
		    onIndexingStarted((BackupProcessor)event.getSource());
			break;
		}
	}

    private void onIndexingStarted(final BackupProcessor processor) {
        // The operation runs later, when the processor indexes, and reads dirToIndex and logger at
        // that time.
        if (backupWentThrough == false || dirToIndex == null) return;

        processor.registerIndexOperation(new Operation<Sqlite2SelectionIndexingStore>() {
            @Override
            public void perform(Sqlite2SelectionIndexingStore indexModel) {
                Indexer indexer = new Indexer(dirToIndex, indexModel);
                try {
                    String msg = "Indexing WSB files";
                    log4j.info(msg);
                    logger.logInfo(msg);
                    indexer.index();
                    msg = String.format("%d folders and %d files in %s added to the index",
                            indexer.getDirCount(), indexer.getFileCount(), FormatUtils.formatDiskSizeMinimumKiloByte(indexer.getTotalSizeBytes()));
                    log4j.info(msg);
                    logger.logInfo(msg);
                } catch (IndexException | IOException e) {
                    logger.logError("Error indexing WSB - %s", e.getMessage());
                    log4j.error("Error indexing WSB", e);
                }
            }
        });
    }


    private void onBackupStarted(final BackupEvent event) {
        // All per-run state is cleared first, so a non-default set, a disabled plugin or a failed
        // dump cannot leave the previous run's folders to be indexed or renamed.
        backupWentThrough = false;
        dirToIndex = null;
		settings= null;
		logger = null;
		oldDirName = null;
		newDirName = null;

		if (!event.getBackupSet().isDefaultSet()) return;

        settings = settingsFactory.invoke();
		if (!settings.isEnabled()) return;

        BackupProcessor proc = (BackupProcessor)event.getSource();
        logger = new PluginLogger(pluginMetaInfo, proc.getLogger(), proc.getBackupStats().backupAnalysis, "wbadmin");
		// Exceptions escaping doDump, such as a missing splitter or AbortBackupException,
		// interrupt the whole backup with their message; most other failures are only logged
		// inside doDump.
		try {
			doDump();
		}
		catch (Exception e) {
			if (event.getSource() instanceof BackupProcessor) {
				BackupProcessor processor = (BackupProcessor) event.getSource();
				processor.interruptBackup(e.getMessage());
			}
		}
	}

	private void onThreadExited() {
		// settings is non-null only after a start event for the default set, so cleanup runs only
		// for such runs with the plugin enabled.
		if( settings==null || ! settings.isEnabled()) return;

		if( settings.isSplitVhdFiles()) {
			for (String splitDir : vhdSplitDirs) {
				try {
					FileUtils.forceDirectoryDelete(new File(splitDir));
				} catch (IOException e) {
					log4j.warn("Could not delete " + splitDir, e);
				}
			}

            // The VHDs must go back from vhdtemp into the renamed folder before that folder gets
            // its original name back below.
            if( ! settings.isOptimizeDiskUsage() && newDirName != null ) {
                moveVhds(new File(settings.getTargetVolume()+VHDTEMP), newDirName);
            }
		}

        // newDirName and oldDirName are set only by a doDump that reached the rename step.
        if ( newDirName != null && ! newDirName.renameTo(oldDirName) ) {
            log4j.warn("Could not rename " + newDirName.getAbsolutePath() + " to " + oldDirName.getAbsolutePath());
        }
		logger = null;
	}

	private boolean callSplitVhd(String vhdPath) {
		// With parameters P and optimisation on, Windows 8+ runs: SplitVHDX.exe -split P -shrink
		// "<folder>\<guid>.vhdx".
		String params = settings.splitterParams();
		if( settings.isOptimizeDiskUsage() ) {
			params += " -shrink";
		}
		String cmd = String.format("%s -split %s \"%s\"",getSplitter(), params, vhdPath);
		try {
			log4j.info("Running SplitVHD: " + cmd);
			Process process = Runtime.getRuntime().exec(cmd);
			// The child's output is drained so it cannot block on a full pipe before waitFor
			// returns.
			OutputGobbler.startGobblingOutput(process);
			int exitValue = process.waitFor();
			// Exit codes of zero or below count as success; a positive exit code, or an exception
			// while launching or waiting, aborts the backup.
			if (exitValue <= 0)
				return true;

			logger.logError(getSplitter()+" has an error (exit code = " + exitValue + "). " +
					"See backupservice.log for more detail.");
			return false;
		} catch (Exception e) {
			log4j.error("Unable to execute " + getSplitter(), e);
			return false;
		}
	}

	private void createRestoreBatchFile(File latestBackupDir, List<String> vhdGUIDs) {
		StringBuilder cmd = new StringBuilder();
		// The absolute path of "." ends in ".", so dropping the last character leaves the working
		// directory with a trailing separator, e.g. C:\agent\. becomes C:\agent\; doDump checks
		// for the splitter in this same directory.
		String curDir = new File(".").getAbsolutePath();
		curDir = curDir.substring(0, curDir.length() - 1);
		// One CRLF-terminated line per VHD: "<workdir>SplitVHDX.exe" -concat
		// "<folder>\<guid>.vhdx".
		for (String guid : vhdGUIDs) {
			cmd.append("\"").append(curDir).append(getSplitter()).append("\" -concat \"").
					append(latestBackupDir.getAbsolutePath()).
					append(File.separator).append(guid).append(getVhdExt()).append("\"\r\n");
		}

		String path = null;
		try {
			path = findSystemStateBackupRoot();
		} catch (FileNotFoundException e) {
			log4j.warn("Path not found", e);
		}
		// combine.bat is written to the root that findSystemStateBackupRoot returns.
		FileUtils.writeTextFile(new File(path + "\\combine.bat"), cmd.toString());
	}

	private void moveVhds(File sourceDir, File destDir) {
		if (!destDir.exists()) {
			log4j.info("Creating temp vhd folder: " + destDir.getAbsolutePath());
			destDir.mkdirs();
		}

		// Each source is rebuilt as <sourceDir>\<guid><ext>; an existing destination is deleted
		// first, and failures are only logged, so the remaining files are still moved.
		for (String guid : vhdGuids) {
			File fromFile = new File(sourceDir.getAbsolutePath() + File.separator + guid + getVhdExt());
			File toFile = new File(destDir, fromFile.getName());

			log4j.info("Moving " + fromFile.getAbsolutePath() + " to " + toFile.getAbsolutePath());
			if (toFile.exists()) {
				log4j.info("Removing existing destination file: " + toFile.getAbsolutePath());
				if (!toFile.delete()) {
					log4j.warn("Could not delete " + toFile.getAbsolutePath());
				}
			}
			if (!fromFile.renameTo(toFile)) {
				log4j.warn("Could not move " + fromFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Removes older backups, splits each VHD of the latest backup and writes combine.bat for reassembly.
	 *
	 * @throws AbortBackupException if the splitter fails
	 */
	private void splitVhds(File latestBackupDir) throws AbortBackupException {
		// Cleared here so that onThreadExited deletes only this run's split output.
		vhdSplitDirs.clear();

		// Runs before any splitting, so a splitter failure aborts after the old folders are
		// already gone.
		removeOldSystemStateBackups(latestBackupDir);

		String vhdExt = getVhdExt();
		for (String guid : vhdGuids) {
			String vhdPath = latestBackupDir.getAbsolutePath() + File.separator + guid;
			String vhdFile = vhdPath + vhdExt;
			// The first failing VHD stops the loop, so later VHDs are not split and combine.bat is
			// not written.
			if (!callSplitVhd(vhdFile))
				throw new AbortBackupException(getSplitter()+" failed");

			// Recorded without the extension; onThreadExited deletes this path as split output.
			vhdSplitDirs.add(vhdPath);
		}

		createRestoreBatchFile(latestBackupDir, vhdGuids);
	}

	/**
	 * Removes the other "Backup*" WSB folders next to the latest one.
	 */
	private void removeOldSystemStateBackups(File latestBackup) {
		File[] files = latestBackup.getParentFile().listFiles();
		if (files == null) return;

		for (File f : files) {
			// The latest folder is recognised by name only; when called from splitVhds, the folder
			// that survives is the renamed one.
			if (f.isDirectory() && f.getName().startsWith("Backup") && !f.getName().equals(latestBackup.getName())) {
				try {
					log4j.info("Deleting old system state backup: " + f.getName());
					FileUtils.forceDirectoryDelete(f);
				} catch (IOException e) {
					log4j.warn("Could not delete old backup: " + f.getName());
				}
			}
		}

	}

	private List<String> findVhdGuids(File backupDir) {
		File[] files = backupDir.listFiles();
		if (files == null)
			return Collections.emptyList();

		List<String> guids = new ArrayList<String>();
		String vhdExt = getVhdExt();

		for (File f : files) {
			// The extension match ignores case and files below minVhdFileSizeToSplit bytes are
			// skipped; the GUID is the text before the first dot, e.g. 3f2a.vhdx gives 3f2a.
			if (f.getName().toLowerCase().endsWith(vhdExt) && f.length() >= settings.minVhdFileSizeToSplit()) {
				guids.add(f.getName().split("\\.")[0]);
			}
		}
		return guids;
	}

	/**
	 * Finds {computername}/SystemStateBackup folder, falling back to the computer name folder,
	 * or an empty string if neither exists.
	 */
	private String findSystemStateBackupRoot() throws FileNotFoundException {
		String vol = settings.getTargetVolume();
		String computername = StringUtils.resolveEnvStrTemplate("%COMPUTERNAME%");
		// For target E:, this gives E:\WindowsImageBackup\<COMPUTERNAME>, with the computer name
		// expanded from the environment.
		File computerNameFolder = new File(vol + "\\WindowsImageBackup\\" + computername);

		File parent = new File(computerNameFolder, "SystemStateBackup");
		if (!parent.isDirectory()) {
			if (!computerNameFolder.isDirectory()) {
				// Callers append to the empty string, building paths such as \RenamedFolder.
				return "";
			}
			parent = computerNameFolder;
		}
		return parent.getAbsolutePath();
	}

	private void doDump() throws Exception {
		logger.logInfo("Performing system state backup");

		if( settings.isSplitVhdFiles() ) {
			// Resolved against the working directory, the same directory combine.bat calls the
			// splitter from.
			File splitVHD = new File(getSplitter());
			if ( ! splitVHD.exists() ) {
				logger.logError(getSplitter() + " not found");
				backupWentThrough = false;
				throw new Exception(getSplitter() + " not found");
			}
		}

		// A leftover RenamedFolder under the system state root is deleted before wbadmin runs.
		String renamedDirPath = findSystemStateBackupRoot() + "\\RenamedFolder";
		File renamedDir = new File(renamedDirPath);
		if ( renamedDir.exists() ) {
	        deleteRenamedFolder(renamedDir);
        }

        WbadminInvoker.BackupResult result;
		try {
			WbadminInvoker wbadmin = new WbadminInvoker();
			result = wbadmin.invokeForBackup(settings.getTargetVolume(),new Command() {
				@Override
				public void execute() {
					logger.logInfo("Waiting for wbadmin to complete.");
				}
			});
			// A non-zero exit becomes an IOException, which the generic catch below logs as a
			// warning without interrupting the backup.
			if (result.getExitCode() != 0) {
				throw new IOException("Exit Code = " + result.getExitCode());
			}
			logger.logInfo("System state backup completed");

			File latestBackupDir = result.getDatedBackupRoot();
			if (latestBackupDir == null)
				throw new FileNotFoundException("Could not find backup folder created by wbadmin on " + settings.getTargetVolume());

			vhdGuids = findVhdGuids(latestBackupDir);
			if (vhdGuids.isEmpty()) {
                // The MB figure uses integer division, so 104857600 bytes shows as 100MB.
                String msg = String.format("Could not find any VHD file larger than %dMB to split", settings.minVhdFileSizeToSplit() / (1024 * 1024));
                logger.logWarning(msg);
			}

            // When splitting is on, splitVhds removes old backups instead, after the rename.
            if ( ! settings.isSplitVhdFiles() ) {
                removeOldSystemStateBackups(latestBackupDir);
            }

            String originalName = latestBackupDir.getName();
			String datedFolderParent = latestBackupDir.getParent();
			File toRename = new File(datedFolderParent, dateFolderName);
			// The rename target must not already exist; if it does, the run stops here and the
			// folder keeps its wbadmin name.
			if (toRename.exists()) {
				log4j.warn("Target folder for rename already exists: " + toRename.getAbsolutePath());
				throw new FileNotFoundException("Unable to rename date folder");
			}

			boolean moved = false;
			// Three renameTo attempts with a 5 second pause after each failure, about 15 seconds
			// at most.
			for (int i = 0; i < 3; i++) {
				if (latestBackupDir.renameTo(toRename)) {
					moved = true;
					break;
				}
				Thread.sleep(5000);
				log4j.info("Could not rename date folder - trying again");
			}

			if (!moved) {
                // The return value of the shell move is ignored; success is judged by which of the
                // two folders exists afterwards.
                msMove(latestBackupDir, toRename);
                if (!toRename.exists() || latestBackupDir.exists()) {
					//wait some more to see if rename can complete
					log4j.info("Wait some more to see if rename can complete");
					// waitRenameMinutes * 6 polls, 10 seconds apart: 5 minutes gives 30 polls,
					// about 300 seconds.
					for (int i = 0; i < settings.waitRenameMinutes() * 6; i++) {
						if (!latestBackupDir.exists() && toRename.exists()) {
							log4j.info("Rename completed");
							moved = true;
							break;
						}
						Thread.sleep(10000);
						log4j.info("Waiting for rename (" + (i * 10) + " seconds)");
					}
				}
			}

			if (!moved) {
				//all attempts to rename the folder have failed
				log4j.warn("Rename still not done.");
				throw new FileNotFoundException("Unable to rename date folder");
			}

			if( settings.isSplitVhdFiles() ) {
				logger.logInfo("Splitting VHD to optimise patching");
				splitVhds(toRename);

				if ( ! settings.isOptimizeDiskUsage() ) {
					moveVhds(toRename, new File(settings.getTargetVolume()+ VHDTEMP));
				}
			}


            // Set only after renaming and splitting succeed, so onThreadExited renames back only a
            // folder this run renamed.
            oldDirName = latestBackupDir;
            newDirName = toRename;

			File restoreTxtFile = new File(datedFolderParent, "restore.txt");
			// The version stamp for the wbadmin recovery command is written as
			// month/day/year-hour:minute.
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy-HH:mm");

			StringBuilder text = new StringBuilder("To restore:\r\n");

			String step2 = String.format("- rename the \"%s\" folder to \"%s\" \r\n",dateFolderName, originalName);
			String step3 = String.format("- run\r\n    \"wbadmin start systemstaterecovery -version:%s -backupTarget:%s\"",
					df.format(result.getDateStamp()), result.getVolume());

			if( settings.isSplitVhdFiles()) {
				text.append("- run combine.bat to assemble VHD\r\n");
			}
			text.append(step2);
			text.append(step3);


			FileUtils.writeTextFile(restoreTxtFile, text.toString());

            // Indexing later walks the dump root reported by wbadmin, not the renamed folder.
            dirToIndex = result.getDumpRoot();
			backupWentThrough = true;

		} catch (InterruptedException e) {
			logger.logWarning("System state backup interrupted");
			logger.logInfo("Signalling wbadmin to stop");
			try {
				WbadminInvoker wbadmin = new WbadminInvoker();
				wbadmin.invokeToCancelJob();
			} catch (Exception e2) {
				logger.logWarning("Failed: " + e2.getMessage());
			}
			Thread.currentThread().interrupt();
		} catch (AbortBackupException abortEx) {
			// Rethrown so that onBackupStarted interrupts the backup; other exceptions are
			// swallowed after a warning.
			throw abortEx;
		} catch (Exception e) {
			logger.logWarning("System state backup failed: " + e.getMessage());
		}

		// Also reached after the swallowed failures; dirToIndex stays null in those cases, which
		// still keeps indexing from being registered.
		backupWentThrough = true;
	}

	private boolean msMove(File from, File to) {
		// Serves as a fallback for renameTo using the shell's move; an interrupt while waiting
		// restores the flag and still returns true.
		String cmd = String.format("cmd.exe /c move \"%s\" \"%s\"", from, to);
		Process process;
		try {
			log4j.info("Running command: " + cmd);
			process = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			log4j.warn("Move command failed", e);
			return false;
		}
		OutputGobbler.startGobblingOutput(process);
		try {
			int exitValue = process.waitFor();
			// Only a positive exit code counts as a failed move.
			if (exitValue > 0) {
				logger.logError("Move failed with exit code = " + exitValue);
				return false;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

    private void deleteRenamedFolder(File renamedDir)
	{
		try
		{
			log4j.info("Deleting old 'RenamedFolder': " + renamedDir);
			FileUtils.forceDirectoryDelete(renamedDir);
		}
		catch (IOException e)
		{
			log4j.warn("Could not delete directory: " + renamedDir.getAbsolutePath());
		}
	}


}
