/*
 * Eagerly built singleton holding the agent's one CoreFactory, BackupSetManager and list of RPC
 * listeners, so every caller of getInstance shares them.
 */
package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.backup.BackupSetManager;
import com.jalvelio.agentframework.rpc.RpcListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's single entry to its shared parts.
 */
public final class Manager {
	private static final Manager instance = new Manager();

	private final CoreFactory coreFactory = new CoreFactory();
	private final CopyOnWriteArrayList<RpcListener> rpcListeners = new CopyOnWriteArrayList<>();
	private final BackupSetManager backupSetManager = new BackupSetManager();

	private Manager() {
	}

	public static Manager getInstance() {
		return instance;
	}

	public CoreFactory getCoreFactory() {
		return coreFactory;
	}

	public BackupSetManager getBackupSetManager() {
		return backupSetManager;
	}

	/**
	 * The listeners told of every RPC client call.
	 */
	public RpcListener[] getRpcListeners() {
		// A snapshot array sized to the list at that moment; later adds or removes don't change
		// it.
		return rpcListeners.toArray(new RpcListener[0]);
	}

	public void addRpcListener(RpcListener listener) {
		// Adding a listener that is already present does nothing, so it is not told twice.
		rpcListeners.addIfAbsent(listener);
	}

	public void removeRpcListener(RpcListener listener) {
		rpcListeners.remove(listener);
	}
}
