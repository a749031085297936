/*
 * Loads the bundle named by BUNDLE_NAME once, when the class initializes, and NLS sets each public
 * static String field to the message whose key matches its name.
 */
package com.velmetia.obf.workbench;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velmetia.umllab.ui.messages"; //$NON-NLS-1$
	
	
	public static String ElementFQNLabelProvider_0;


	public static String ElementFQNLabelProvider_1;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
