package com.velmetia.feedback;

/**
 * Provides the dialog opener to use.
 * <p>
 * <b>Note:</b> Use the Singleton instance of this class to access the
 * <code>getDialogOpener()</code>.
 */
public class ReportServiceLocator {
	// singleton
	private static ReportServiceLocator instance;
	
	// Our managed members
	private ReportDialogOpener dialogOpener;
	
	/**
	 * Returns the singleton instance of this locator.
	 * 
	 * @return the instance
	 */
	public static ReportServiceLocator getInstance() {
		// Created on first access and kept for the rest of the runtime.
		if (instance == null)
			instance = new ReportServiceLocator();
		return instance;
	}
	
	/**
	 * Returns the dialog opener used by the current setup.
	 * 
	 * @return the currently active dialog opener
	 */
	public ReportDialogOpener getDialogOpener() {
		// No setter exists, so this default opener is always the one returned.
		if (dialogOpener == null)
			dialogOpener = new com.velmetia.obf.bugreport.DefaultReportDialogOpener();
		
		return dialogOpener;
	}
}
