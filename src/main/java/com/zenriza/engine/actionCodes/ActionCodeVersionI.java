/*
 * On the first call, loads the version key from the actionsVersions bundle for the default locale
 * and caches the bundle and value in static fields. It returns an empty string when the key is
 * missing.
 */
package com.zenriza.engine.actionCodes;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ActionCodeVersionI {
	public static String version = "";

	public static ResourceBundle versionsBundle = null;
	
	public static Locale locale = Locale.getDefault();

	public static String getResourceVersion() {
		if (versionsBundle == null) {
			// getBundle is outside the try, so a missing bundle throws and leaves versionsBundle
			// null, and the next call retries the load.
			versionsBundle = ResourceBundle.getBundle("actionsVersions", locale);
			try {
				version = versionsBundle.getString("version");
			} catch (NullPointerException e) {
				// pas de version
			} catch (MissingResourceException e) {
				// pas de version
			}
		}
		return version;

	}

	public static String getVersion() {
		return getResourceVersion();
	}

}
