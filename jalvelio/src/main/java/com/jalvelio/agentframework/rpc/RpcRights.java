package com.jalvelio.agentframework.rpc;

/**
 * The rights a name-server group can grant; NameServerAuthenticator.authenticate("X") asks for
 * "group.SE_X".
 */
public final class RpcRights {
	public static final String[] ALL_RIGHTS = {"group.SE_Login", "group.SE_Backup", "group.SE_Restore"};

	private RpcRights() {
	}
}
