/*
 * Binds the two public static string fields to same-named keys in the messages resource bundle
 * through NLS when the class loads.
 */
package com.velmetia.umllab.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velmetia.umllab.ui.messages"; //$NON-NLS-1$

	public static String ElementFQNLabelProvider_0;
	public static String ElementFQNLabelProvider_1;

	static {
		// Initialize resource bundle.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
		// Do not instantiate
	}
}
