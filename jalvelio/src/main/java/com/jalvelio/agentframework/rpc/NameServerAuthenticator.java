/*
 * Resolves the rights of an RPC caller from a username and password and records them per thread
 * for later checks. getUserRights treats master or client admins as admins. Other users need the
 * SP access user setting turned on, and get their rights from a five-minute cache keyed by
 * username and password hash, or, on a miss, from a Group.GetRights call to the configured name
 * server. The result lands in two ThreadLocals, so the static authenticate methods see it only
 * when they run on the same thread after getUserRights.
 */
package com.jalvelio.agentframework.rpc;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.defaultsettings.AppDefaultKeys;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.Group;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NameServerAuthenticator implements RpcAuthenticator {
	/**
	 * Per-thread flag written by getUserRights; authenticate() passes only when it is true for the
	 * current thread.
	 */
	private static ThreadLocal<Boolean> rpcAdmin = new ThreadLocal<Boolean>();
	/**
	 * Per-thread rights of the last non-admin caller on this thread, checked by
	 * authenticate(String).
	 */
	private static ThreadLocal<Collection<String>> rpcRights = new ThreadLocal<Collection<String>>();
	/**
	 * Rights and their fetch time share the key username:passwordHash; an entry counts only while
	 * both are present and younger than the shelf life.
	 */
	private Map<String, Collection<String>> rightsCache = new ConcurrentHashMap<String, Collection<String>>();
	private Map<String, Long> rightsTimeCache = new ConcurrentHashMap<String, Long>();
	/**
	 * Cache lifetime in milliseconds: 300000 ms is 5 minutes.
	 */
	private static final int CACHE_SHELF_LIFE_INT = 300000; // 5 min
	
	/**
	 * Admins get an empty array and no rights list. Other callers get their rights, but must also
	 * hold the Login right or the call fails.
	 */
	public String[] getUserRights(String username, String password) throws SecurityException {
		try {
			UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
			Collection<String> rights = null;
			String passwordHash = XmlRpcUtils.getPasswordHash(password);
			boolean isRpcAdmin = XmlRpcUtils.isMasterAdminUser(settings, username, passwordHash);
			boolean localClientAdmin = false;
			if (!isRpcAdmin) {
				localClientAdmin = XmlRpcUtils.isClientAdminUser(username, passwordHash);
			}
			if (isRpcAdmin || localClientAdmin) {
				rpcAdmin.set(true);
			} else {
				rpcAdmin.set(false);

				String cacheId = getRightsCacheId(username, passwordHash);
				// When SP access is off, no rights are fetched, so the caller is denied and the
				// cached rights for this key are dropped.
				boolean allowSpAccess = UserSetting.SERVICE_RPC_SERVER_ALLOWSPACCESS.getBoolean(settings); 
				if (!allowSpAccess) {
					rights = null;
					clearRightsFromCache(cacheId);
				}  else {
					rights = getRightsFromCache(cacheId);
					// A miss, or an entry older than five minutes, triggers a fresh fetch, which
					// refills the cache.
					if (rights == null) {
						rights = getRightsFromSP(username, password, passwordHash);
					}
				}
				
				if (rights == null) {
					throw XmlRpcUtils.createSecurityException("R_S_P_No_se_permission");
				}
				rpcRights.set(rights);
				// Requires the right group.SE_Login; a caller with other rights but without it is
				// rejected here.
				authenticate("Login");

			}

			if (rights != null) {
				return rights.toArray(new String[rights.size()]);
			}
			return new String[0];
		} catch (Exception e) {
			// Every failure, including a missing right, leaves as SecurityException "Access
			// denied" with the original as cause and its stack trace copied.
			SecurityException error = new SecurityException("Access denied", e);
			error.setStackTrace(e.getStackTrace());
			throw error;
		}
	}
	
	private Collection<String> getRightsFromCache(String cacheId) {
		Collection<String> rightsList = rightsCache.get(cacheId);
		if (rightsList == null) return null;
		
		Long accessDate = rightsTimeCache.get(cacheId);
		if (accessDate == null) return null;
		
		// Expired entries are not removed here; the next fetch overwrites them.
		if ( (System.currentTimeMillis() - accessDate) > CACHE_SHELF_LIFE_INT ) return null;
		
		return rightsList;
	}
	
	private void clearRightsFromCache(String cacheId) {
		rightsCache.remove(cacheId);
	}
	
	private String getRightsCacheId(String username, String passwordHash) {
		return username + ':' + passwordHash;
	}
	
	/**
	 * Returns null when the name server grants no rights, which getUserRights turns into a denial;
	 * exceptions from the remote call propagate.
	 */
	private Collection<String> getRightsFromSP(String username, String password, String passwordHash) throws Exception {
		AppDefaultsI defaults = Manager.getInstance().getCoreFactory().getDefaults();
		if (defaults == null) {
			throw new SecurityException("Could not read system properties");
		}
		final String ipport = defaults.getString(AppDefaultKeys.NAME_SERVER_STR);
		final String groupName = defaults.getString(AppDefaultKeys.GROUP_NAME_STR);
		final String groupPass = defaults.getString(AppDefaultKeys.CREATE_KEY_STR);
		
		// Connects with the caller's own credentials, so the name server answers for that user.
		RpcClientFactory factory = RpcFacade.getClientInstance(ipport, username, password, true);
		Group group = factory.getInstance(Group.class);
		
		// Result holds "allowedall" (Boolean) and "rights" (list of right names)
		Map<String, Object> result = group.GetRights(groupName, groupPass);
		
		String[] rightsArr;
		
		Boolean allowAll = (Boolean)result.get("allowedall");
		// allowedall true grants every right in RpcRights.ALL_RIGHTS, whatever the rights field
		// holds.
		if ((allowAll != null) && allowAll) {
			rightsArr = RpcRights.ALL_RIGHTS;
		} else {
		
			Object rightsValue = result.get("rights");
			
			// The rights field is accepted as a Collection, a String array or an Object array; any
			// other type, or null, is rejected.
			if (rightsValue != null && rightsValue instanceof Collection) {
				Collection<String> rightsRpc = (Collection<String>)rightsValue;
				rightsArr = new String[rightsRpc.size()];
				rightsRpc.toArray(rightsArr);
			} else if (rightsValue instanceof String[]) {
				rightsArr = (String[]) rightsValue;
			} else if (rightsValue instanceof Object[]) {
				Object[] rightsObjects = (Object[]) rightsValue;
				rightsArr = new String[rightsObjects.length];
				for (int i = 0; i < rightsObjects.length; i++) {
					rightsArr[i] = (String) rightsObjects[i];
				}
			} else {
				throw new IllegalArgumentException("Illegal type for rights field. Expected array of strings got " + (rightsValue == null ? "null" : rightsValue.getClass()));
			}
		}
		
		if (rightsArr.length == 0) return null;
		
		Collection<String> rights = Arrays.asList(rightsArr);
		
		// The key is built the same way as getRightsCacheId, so getUserRights finds it on the next
		// call.
		rightsCache.put(username + ':' + passwordHash, rights);
		rightsTimeCache.put(username + ':' + passwordHash, System.currentTimeMillis());
		
		return rights;
	}
	
	// Succeeds only when the current RPC caller is an admin.
	public static boolean authenticate() throws SecurityException {
		Boolean isRpcAdmin = rpcAdmin.get();
		if (isRpcAdmin != null && isRpcAdmin) return true;
		throw XmlRpcUtils.createAuthenticationFailedException();
	}
	
	/**
	 * Admins pass at once. Others need "group.SE_" plus the right name in this thread's rights,
	 * e.g. "Login" needs "group.SE_Login".
	 */
	public static boolean authenticate(String requiredRight) throws SecurityException {
		try {
			authenticate();
			// Admin => OK
			return true;
		} catch (SecurityException e) {
			Collection<String> rights = rpcRights.get();
			if (rights != null && rights.contains("group." + "SE_" + requiredRight) ) {
				return true;
			}
		}
		throw XmlRpcUtils.createAuthenticationFailedException();
	}

}
