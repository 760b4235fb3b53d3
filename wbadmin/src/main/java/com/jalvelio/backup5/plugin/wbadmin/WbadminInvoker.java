/*
 * Runs the Windows wbadmin tool to take a system state backup to a chosen volume, then finds the
 * dump it wrote. invokeForBackup normalizes the volume and checks that the wbengine service key
 * can be opened. For C targets it first sets a registry flag, then launches wbadmin from the
 * install directory, waits for it, and returns a BackupResult that looks up folders only when
 * asked. The dump is expected under
 * <volume>\WindowsImageBackup\<computer>\[SystemStateBackup\]Backup <stamp>, whose top level
 * clearDumpFolder and createDumpFolder manage. Backup, restore and security privileges are enabled
 * before any registry access.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.os.win32.RegKey;
import com.jalvelio.agentframework.os.win32.RegValue;
import com.jalvelio.agentframework.os.win32.RegistryApi;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.env.OutputGobbler;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Class to invoke 'wbadmin' Windows utility.
 */
public class WbadminInvoker {

	/**
	 * Results of one finished wbadmin run; folder lookups happen on demand and throw
	 * FileNotFoundException when the expected layout is absent.
	 */
	public static interface BackupResult {
		int getExitCode();
        File getDumpRoot() throws FileNotFoundException;
        File getDatedBackupRoot() throws FileNotFoundException;
        String getVolume();
        Date getDateStamp() throws FileNotFoundException, ParseException;
	}

	/**
	 * Opens or creates a subkey, hands it to op, and closes it in finally even if op throws. Any
	 * failure, including the open, is rethrown unchecked so it can pass through nested Operation
	 * callbacks. A null op just tests that the key opens.
	 */
	private void withRegKey(
			RegKey parent, 
			String sub, 
			boolean create,
			Operation<RegKey> op) {
		try {
			RegKey key = create 
					? RegistryApi.RegCreateKeyEx(parent, sub)
					: RegistryApi.RegOpenKeyEx(parent, sub);
			try {
				if (op != null) op.perform(key);
			} finally {
				RegistryApi.RegCloseKey(key);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Sets the AllowSSBToAnyVolume DWORD value to 1 under
	 * HKLM\System\CurrentControlSet\Services\wbengine\SystemStateBackup.
	 */
	private void setAllowSsbToAnyVolumeFlag() {
		try {
			// Privileges are enabled before touching the registry; a failure here stops before any
			// key is opened.
			BackupApi.setPrivilege("SeBackupPrivilege", true);
			BackupApi.setPrivilege("SeRestorePrivilege", true);
			BackupApi.setPrivilege("SeSecurityPrivilege", true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// The wbengine key is only opened, so it must already exist, while SystemStateBackup
		// beneath it is created if missing.
		withRegKey(RegKey.HKLM, "SYSTEM\\CurrentControlSet\\Services\\wbengine", false, 
			new Operation<RegKey>() {
				public void perform(RegKey key) {
					withRegKey(key, "SystemStateBackup", true, 
						new Operation<RegKey>() {
							public void perform(RegKey key) {
								try {
									// value type 4 is REG_DWORD
									RegistryApi.RegSetValueEx(key, new RegValue("AllowSSBToAnyVolume", 4, 1));
								} catch (Exception e) {
									throw new RuntimeException(e.getMessage());
								}
							}
						}
					);
				}
		});
	}

	
	/**
	 * Reports installation by whether the wbengine service key opens; any exception from setting
	 * privileges or opening the key yields false instead of propagating.
	 */
	public boolean wbadminInstalled() {
		try {
			BackupApi.setPrivilege("SeBackupPrivilege", true);
			BackupApi.setPrivilege("SeRestorePrivilege", true);
			BackupApi.setPrivilege("SeSecurityPrivilege", true);
			
			withRegKey(RegKey.HKLM, "SYSTEM\\CurrentControlSet\\Services\\wbengine", false, null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

    
    /**
     * Deletes the contents of <volume>\WindowsImageBackup but keeps the folder itself, and does
     * nothing if it is missing. Any failure is wrapped in an IOException naming the folder, with
     * the original as cause.
     */
    public void clearDumpFolder(String volume) throws IOException {
        File toClear = new File(normalizeVolume(volume) + "\\" + "WindowsImageBackup");
        if (toClear.exists()) {
            try {
                for (File f: toClear.listFiles()) {
                    if (f.isDirectory()) {
                        FileUtils.forceDirectoryDelete(f);
                    } else if (!f.delete()) {
                    	throw new IOException("Delete failed for " + f.getAbsolutePath());
                    }
                    
                }
            } catch (Exception e) {
            	IOException exception = new IOException(String.format("Unable to clear the dump folder at %s: %s", toClear, e.getMessage()));
            	exception.initCause(e);
                throw exception;
            }
        }
    }

    
    public File createDumpFolder(String targetVolume) throws FileNotFoundException {
        File toExist = new File(normalizeVolume(targetVolume) + "\\" + "WindowsImageBackup");

        // The mkdirs result is ignored; existence afterwards decides success, so an already
        // existing folder passes.
        toExist.mkdirs();
        if (!toExist.exists()) {
        	throw new FileNotFoundException(toExist.getAbsolutePath() + " could not be created");
        }
        return toExist;
    }

	/**
	 * Brings a drive letter to "X:" form: "D" becomes "D:" and "D:\" becomes "D:". Only
	 * two-character results are checked for the colon, so longer strings pass through unchanged.
	 */
	private String normalizeVolume(String targetVolume) {
        if (null == targetVolume) {
        	throw new ArgumentNullException("targetVolume");
        }
        if (1 == targetVolume.length()) {
            targetVolume += ':';
        }
        if (3 == targetVolume.length() && '\\' == targetVolume.charAt(2)) {
            targetVolume = targetVolume.substring(0, 2);
        }
        if (2 == targetVolume.length() && ':' != targetVolume.charAt(1)) {
            throw new IllegalArgumentException("Invalid target volume " + targetVolume);
        }
		return targetVolume;
	}

    
    /**
     * Keeps subdirectories whose names start with "Backup" and sorts them by last-modified time,
     * newest first, so index 0 is the latest run.
     */
    public static File[] getBackupDirs(File systemStateBackupRoot) {
        File[] backupDirs = systemStateBackupRoot.listFiles(new FileFilter() {
        	public boolean accept(File pathname) {
        		return (pathname.getName().startsWith("Backup") && pathname.isDirectory());
        	}
        });
        // newest first
        Arrays.sort(backupDirs, new Comparator<File>() {
			public int compare(File o1, File o2) {
				return new Long(o2.lastModified()).compareTo(o1.lastModified());
			}
        });
        return backupDirs;
    }

	public BackupResult invokeForBackup(String targetVolume, Command beforeWait) throws IOException, InterruptedException {
		targetVolume = normalizeVolume(targetVolume);
		
		if (!wbadminInstalled()) {
			throw new IOException("Windows Server Backup is not installed on this computer");
		}

		// Any volume starting with C, in either case, gets the AllowSSBToAnyVolume flag set before
		// wbadmin runs.
		if (targetVolume.toUpperCase().startsWith("C")) {
			try {
				setAllowSsbToAnyVolumeFlag();
			} catch (Exception e) {
				IOException exception = new IOException("Unable to set allow flag to dump to C: " + e.getMessage());
				exception.initCause(e);
				throw exception;
			}
		}
		
		Runtime runtime = Runtime.getRuntime();
		// The normalized volume, for example "E:", becomes the -backupTarget argument.
		String cmd = String.format("wbadmin start systemstatebackup -quiet -backupTarget:%s", targetVolume);

		//Prep for and start the backup 
	    Process process = runtime.exec(cmd, null, Files.getInstallDir());
        
        //Start the listener thread
		if (beforeWait != null) beforeWait.execute();
		// Output is drained after beforeWait runs and before waitFor, so the child process does
		// not stall on a full output pipe.
		OutputGobbler.startGobblingOutput(process);
        
        // this will set the waiting in process until the backup is complete.
		int exitCode = process.waitFor();

    	// A final copy so the anonymous result class can capture the normalized volume.
    	final String finalTargetVolume = targetVolume;

    	return new BackupResult() {
	        // Caches the dated folder after the first successful lookup, so later calls skip the
	        // filesystem scan.
	        File datedBackupRoot = null;

    		public int getExitCode() {
    			return exitCode;
    		}
    		
    	    // find the source to backup in the target volume    		
            public File getDumpRoot() throws FileNotFoundException {
                File f = new File(finalTargetVolume + "\\WindowsImageBackup");
                if (f.isDirectory()) {
                    return f;
                } else {
                    throw new FileNotFoundException("Wbadmin dump root not found at " + f.getAbsolutePath());
                }
            }
            
            public File getDatedBackupRoot() throws FileNotFoundException {
                if (datedBackupRoot != null) {
                    return datedBackupRoot;
                }
                File dumpRoot = getDumpRoot();
                // COMPUTERNAME names the second level; if it resolves empty, the dump root must
                // hold exactly one entry, and that entry's name is used.
                String computername = StringUtils.resolveEnvStrTemplate("%COMPUTERNAME%");
                if (!StringUtils.hasText(computername)) {
                    String[] subs = dumpRoot.list();
                    if (subs != null && subs.length == 1) {
                        computername = subs[0];
                    } else {
                        throw new FileNotFoundException("Wbadmin 2nd level dump folder not found");
                    }
                }
                File computerNameFolder = new File(dumpRoot, computername);
                File parent = new File(computerNameFolder, "SystemStateBackup");
                // Prefers <computer>\SystemStateBackup and falls back to the computer folder
                // itself when that subfolder is absent.
                if (parent.isDirectory()) {
                    //  parent dir is SystemStateBackup (parent)
                } else {
                    if (computerNameFolder.isDirectory()) {
                        //  parent dir is the computer name folder
                        parent = computerNameFolder;
                    } else {
                        throw new FileNotFoundException("Wbadmin dir not found: " + parent.getAbsolutePath());
                    }
                }
                File[] dirs = WbadminInvoker.getBackupDirs(parent);
                // With no Backup folders the cache stays null, so the next call scans again.
                File result = dirs.length == 0 ? null : dirs[0];
                datedBackupRoot = result;
                if (result == null || !result.isDirectory()) {
                    throw new FileNotFoundException("Wbadmin dated backup folder not found");
                }
                return result;
            }
            
    		public String getVolume() {
    			return finalTargetVolume;
    		}
    		
			// Parses the newest folder's name as its timestamp: after the "Backup " prefix is
			// removed, the rest must match yyyy-MM-dd HHmmss and is read in the default time zone.
			public Date getDateStamp() throws FileNotFoundException, ParseException  {
				//Do a little date formating
				String s = getDatedBackupRoot().getName();
				
				//strip the "Backup " prefix from the folder name
				s = s.replace("Backup ", "");
				
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HHmmss");
				return df.parse(s);
			}
    		
    	};
	}
	
	/**
	 * Starts "wbadmin stop job" and returns at once, without waiting for it or reading its output.
	 */
	public void invokeToCancelJob()
			throws IOException {
		Runtime runtime = Runtime.getRuntime();
		runtime.exec("wbadmin stop job -quiet", null, Files.getInstallDir());
	}

}
