/*
 * Holds the string keys under which application default settings are looked up through
 * AppDefaults. The _BOOL, _STR and _INT suffixes mark the value type each key is expected to hold.
 */
package com.jalvelio.agentframework.defaultsettings;

/**
 * Keys (names) for application default settings.
 */
public class AppDefaultKeys
{
	public static final String CHANGE_PASSWORD_BOOL = "CHANGEPASSWORD";
	public static final String CONFIRM_PASSWORD_BOOL = "CONFIRMPASSWORD";
	public static final String CONNECTION_TYPE_STR = "CONNECTION";
	/**
	 * java.util.Properties keys are case-sensitive, so these dotted lower-case keys must be
	 * spelled exactly as stored.
	 */
	public static final String CONNECTION_TX_LIMIT_INT = "connection.tx.limit";
	public static final String CONNECTION_RX_LIMIT_INT = "connection.rx.limit";
	public static final String GROUP_NAME_STR = "GROUP_NAME";
	public static final String HTTP_PROXY_SERVER_STR = "HTTP_PROXY";
	public static final String SOCKS_PROXY_SERVER_STR = "SOCKS";
	public static final String DETECT_BROWSER_PROXY_BOOL = "BROWSER_PROXY";
	/**
	 * The constant's name and its key string differ; lookups use the string.
	 */
	public static final String NAME_SERVER_STR = "SSL_SERVER";
	public static final String LOCKDOWN_HASH_STR = "HASH";
	public static final String RNG_STRATEGY_STR = "RNG";
	public static final String CREATE_KEY_STR = "CREATE_KEY";
	public static final String LOOK_AND_FEEL = "LOOK_AND_FEEL";
	public static final String CRL_CHECK_BOOL = "CRL_CHECK";
	public static final String FONT_FACE_STR = "font.face";
	public static final String FONT_SIZE_INT = "font.size";

	public static final String ACCOUNT_WIZARD_HIDDEN_STEPS = "ACCOUNT_WIZARD_HIDDEN_STEPS";
	public static final String BACKUP_WIZARD_HIDDEN_STEPS = "BACKUP_WIZARD_HIDDEN_STEPS";
	public static final String CUSTOM_FIELDS = "CUSTOM_FIELDS";
	public static final String DEFAULT_ACCOUNT = "DEFAULT_ACCOUNT";
}
