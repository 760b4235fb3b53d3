package com.jalvelio.agentframework.settings;

/**
 * User settings that the framework itself reads, with their keys and defaults.
 */
public enum UserSetting {
	/** Whether users other than the admins get in with the rights of their name-server group. */
	SERVICE_RPC_SERVER_ALLOWSPACCESS("service.rpc.server.allowspaccess", "false"),
	SERVICE_RPC_SERVER_ADMIN_USER("service.rpc.server.admin.user", ""),
	/** As XmlRpcUtils.getPasswordHash gives it. */
	SERVICE_RPC_SERVER_ADMIN_PASSWORDHASH("service.rpc.server.admin.passwordhash", "");

	private final String key;
	private final String dflt;

	private UserSetting(String key, String dflt) {
		this.key = key;
		this.dflt = dflt;
	}

	public String getKey() {
		return key;
	}

	public boolean getBoolean(UserSettings settings) {
		return settings.getBoolean(key, Boolean.parseBoolean(dflt));
	}

	public String getString(UserSettings settings) {
		return settings.getString(key, dflt);
	}
}
