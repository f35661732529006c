/*
 * Looks up the texts of the Ant layer in a resource bundle loaded once with the class; a missing
 * key comes back as !key! instead of throwing.
 */
package com.zenriza.engine.action.ant;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the Ant layer, from messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.zenriza.engine.action.ant.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
