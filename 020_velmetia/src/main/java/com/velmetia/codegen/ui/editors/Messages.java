/*
 * Holds the localized texts for the code generation and code style property sections, the code
 * style helper, the go-to-source handler and the codegen directory operation as public static
 * strings, which the static block fills from the messages bundle when the class first loads.
 */
package com.velmetia.codegen.ui.editors;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * NLS resolves this name as a properties bundle on the class path and matches each public
	 * static String field to the key with the same name.
	 */
	private static final String BUNDLE_NAME = "com.velmetia.codegen.ui.messages"; //$NON-NLS-1$
	public static String CodegenerationPropertySection_0;
	public static String CodegenerationPropertySection_1;
	public static String CodegenerationPropertySection_2;
	public static String CodegenerationPropertySection_3;
	public static String CodegenerationPropertySection_4;
	public static String CodegenerationPropertySection_5;
	public static String CodegenerationPropertySection_6;
	public static String CodegenerationPropertySection_7;
	public static String CodestylePropertySection_2;
	public static String CodestylePropertySection_4;
	public static String CodestylePropertySection_5;
	public static String CodestylePropertySection_6;
	public static String CodestylePropertySection_8;
	public static String CodestylePropertySection_9;
	public static String CodestyleUtil_0;
	public static String GotoSourceHandler_0;
	public static String GotoSourceHandler_1;
	public static String LanguagePropertySection_0;
	public static String LanguagePropertySection_1;
	public static String SetCodegenDirectoryOperation_0;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
