package com.velmetia.bugreport;

/**
 * This interface declares the symbolic names of the icon files in the ICONS_DIR
 * of the reporting plugin.
 *
 */
public interface ReportBugIcons {
	/**
	 * Relative to the plugin root. The trailing slash lets icon names be appended directly.
	 */
	public static final String ICONS_DIR = "icons/";

	public static final String BUG_REPORT_ICON = "ReportBug.gif";
}
