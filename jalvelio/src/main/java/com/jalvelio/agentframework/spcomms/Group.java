package com.jalvelio.agentframework.spcomms;

import java.util.Map;

/**
 * The name server's groups, over RPC.
 */
public interface Group {
	/**
	 * The rights of a group: "allowedall" (Boolean) and "rights" (the right names).
	 *
	 * @throws SecurityException when the group or its password is wrong
	 */
	Map<String, Object> GetRights(String group, String password);
}
