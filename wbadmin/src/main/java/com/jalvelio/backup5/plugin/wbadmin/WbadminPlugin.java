package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.util.invoke.constructs.Function;

import java.util.jar.Manifest;

/**
 * The plug-in that the agent loads: dumps the system state with wbadmin when a backup of the
 * default set starts, so that the dump is backed up with it.
 */
public class WbadminPlugin extends AbstractPlugin {
	/**
	 * While the backup runs, wbadmin's newest "Backup ..." folder carries this one name, so each
	 * backup sees the dump at the same path.
	 */
	public static final String DATE_FOLDER_NAME = "LatestSystemState";

	private BackupHandler handler;

	public WbadminPlugin(Manifest manifest) {
		super(manifest, "wbadmin");
	}

	@Override
	public void init() {
		handler = new BackupHandler(getMetaInfo(), new Function<Settings>() {
			public Settings invoke() {
				return new Settings(Manager.getInstance().getCoreFactory().getUserSettings());
			}
		}, DATE_FOLDER_NAME);
		Manager.getInstance().getCoreFactory().getBackupEventDispatcher().add(handler);
	}

	@Override
	public void stop() {
		Manager.getInstance().getCoreFactory().getBackupEventDispatcher().remove(handler);
	}
}
