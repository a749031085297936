/*
 * Holds the translated texts for the code generation property sections, code style, source
 * navigation and directory operations as public static String fields, which Eclipse NLS fills in
 * once when the class is first loaded.
 */
package com.velmetia.codegen.ui.messages;

import org.eclipse.osgi.util.NLS;

public class CodegenMessages extends NLS{

	/**
	 * Base name of the properties bundle; NLS matches each public static String field by its own
	 * name to a key here, so renaming a field needs the same key renamed in the bundle.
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
		NLS.initializeMessages(BUNDLE_NAME, CodegenMessages.class);
	}
	
	/**
	 * Private so the class serves only as a static holder of message fields.
	 */
	private CodegenMessages() {
	}
	
}
