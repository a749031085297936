package com.velmetia.licensing.error;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class for retrieving messages from this bundle's properties file.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.velmetia.licensing.exception.messages"; //$NON-NLS-1$

	/**
	 * Loaded at class initialisation. A missing bundle fails class loading.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		}
		catch (MissingResourceException e) {
			// Returns "!key!" instead of throwing, so enum constants still load when a key is
			// missing.
			return '!' + key + '!';
		}
	}
}
