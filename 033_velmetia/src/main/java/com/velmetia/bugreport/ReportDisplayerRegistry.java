package com.velmetia.bugreport;

import com.velmetia.bugreport.ui.ReportDialogLauncher;

public class ReportDisplayerRegistry {

	private static ReportDisplayerRegistry instance = null;

	private ReportDisplayer displayer;

	/**
	 * Gets the singleton instance of the registry
	 *
	 * @return the registry
	 */
	public static ReportDisplayerRegistry getInstance() {
		// Created on the first call.
		if (instance == null) {
			instance = new ReportDisplayerRegistry();
		}

		return instance;
	}

	/**
	 * Gets the displayer of this registry
	 *
	 * @return the displayer
	 */
	public ReportDisplayer getDisplayer() {
		// With no setter, this is always a ReportDialogLauncher, created on first use.
		if (displayer == null) {
			displayer = new ReportDialogLauncher();
		}

		return displayer;
	}

}
