/*
 * Builds each key when the class loads, from the class's full name plus a distinct suffix, so
 * every extra, saved-state key and dialog tag here differs from the others and from keys without
 * that prefix. Renaming or moving the class changes every value at once, so code should use these
 * constants rather than repeat the text.
 */
package com.ralvadex.util;

/**
 * Intent extras, saved-state keys and dialog tags shared by the common screens.
 */
public class Constants {
	// Extras and saved-state keys
	public static final String EX_API_HOST = Constants.class.getName() + ".ex_api_host";
	/**
	 * A new key needs a suffix not used here yet, or two extras would share one slot in a bundle.
	 */
	public static final String EX_API_PORT = Constants.class.getName() + ".ex_api_port";
	public static final String EX_API_PROTOCOL = Constants.class.getName() + ".ex_api_protocol";
	public static final String EX_API_SERVLET = Constants.class.getName() + ".ex_api_servlet";
	public static final String EX_GATEWAY = Constants.class.getName() + ".ex_gateway";
	public static final String EX_CURRENT_USER = Constants.class.getName() + ".ex_current_user";
	public static final String EX_USERNAME = Constants.class.getName() + ".ex_username";
	public static final String EX_PASSWORD = Constants.class.getName() + ".ex_password";
	public static final String EX_USER_EXISTS = Constants.class.getName() + ".ex_user_exists";
	public static final String EX_DATE = Constants.class.getName() + ".ex_date";
	public static final String EX_HOUR = Constants.class.getName() + ".ex_hour";
	public static final String EX_MINUTE = Constants.class.getName() + ".ex_minute";

	// Dialog tags
	public static final String TAG_ALERT = Constants.class.getName() + ".alert_dialog";
	/**
	 * Tags share the prefix with the extras but end in _dialog, so no tag equals an extra key.
	 */
	public static final String TAG_ERROR = Constants.class.getName() + ".error_dialog";
	public static final String TAG_CHANGE_PWD = Constants.class.getName() + ".change_pwd_dialog";
	public static final String TAG_FORGOT = Constants.class.getName() + ".forgot_dialog";
	public static final String TAG_MOBILE_TOKEN = Constants.class.getName() + ".mobile_token_dialog";
	public static final String TAG_SHARED_LINK = Constants.class.getName() + ".shared_link_dialog";
	public static final String TAG_SIGNING_IN_DIALOG = Constants.class.getName() + ".signing_in_dialog";
}
