/*
 * Binds the linking plug-in's translated strings to public static fields through the Eclipse NLS
 * mechanism, which fills each field from the bundle named by BUNDLE_NAME when the class is loaded.
 */
package com.velmetia.linking;

import org.eclipse.osgi.util.NLS;

/**
 * Linking API internationalized messages.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velmetia.linking.messages"; //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * Each field name is the key looked up in the bundle, so renaming a field needs the matching
	 * key renamed.
	 */
	public static String LinkingFacadeImpl_0;

	public static String LinkingFacadeImpl_1;

	public static String LinkingFacadeImpl_2;

	public static String LinkingFacadeImpl_4;

	public static String LinkingFacadeImpl_5;

	public static String LinkingFacadeImpl_6;

	public static String LinkingFacadeImpl_7;

	public static String LinkingFacadeImpl_8;

	public static String LinkingFacadeImpl_9;

	public static String LinkParserUtil_0;

	public static String NavigationTargetsContributionItem_0;

	public static String NavigationTargetsContributionItem_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
