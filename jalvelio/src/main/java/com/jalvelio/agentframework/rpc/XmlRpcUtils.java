package com.jalvelio.agentframework.rpc;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.text.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class XmlRpcUtils {
	private XmlRpcUtils() {
	}

	/**
	 * The SHA-256 of the password as lower-case hex; null counts as "".
	 */
	public static String getPasswordHash(String password) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
			StringBuilder text = new StringBuilder();
			for (byte b : hash) {
				text.append(String.format("%02x", b));
			}
			return text.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True for the admin user and password hash kept in the user settings.
	 */
	public static boolean isMasterAdminUser(UserSettings settings, String user, String passwordHash) {
		String adminUser = UserSetting.SERVICE_RPC_SERVER_ADMIN_USER.getString(settings);
		return StringUtils.hasText(adminUser) && adminUser.equals(user)
				&& passwordHash.equalsIgnoreCase(UserSetting.SERVICE_RPC_SERVER_ADMIN_PASSWORDHASH.getString(settings));
	}

	/**
	 * True for the backup account's own user and password (account settings "suser", "spassword").
	 */
	public static boolean isClientAdminUser(String user, String passwordHash) {
		java.util.Properties account = Manager.getInstance().getCoreFactory().getAccountSettings();
		String accountUser = account.getProperty("suser");
		String accountPassword = account.getProperty("spassword");
		return StringUtils.hasText(accountUser) && accountUser.equals(user) && accountPassword != null
				&& getPasswordHash(accountPassword).equals(passwordHash);
	}

	/**
	 * A refusal whose message is the main bundle's text for the key.
	 */
	public static SecurityException createSecurityException(String resourceKey) {
		return new SecurityException(AppLocale.getCurrent().getMainRes().getString(resourceKey));
	}

	public static SecurityException createAuthenticationFailedException() {
		return new SecurityException("Authentication failed");
	}
}
