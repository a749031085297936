/*
 * Names the focus icon files in plain and "plus" variants, each in normal, pressed and disabled
 * forms, with ICON_DIR as the folder that the plug-in's image registry resolves them against.
 */
package com.velmetia.mylyn.focus;

public interface FocusIcons {

	public static final String ICON_DIR = "icons/"; //$NON-NLS-1$

	public static final String FOCUS_ICON = "focus-23x23.gif"; //$NON-NLS-1$

	public static final String FOCUS_PLUS_ICON = "focus-plus-23x23.gif"; //$NON-NLS-1$

	public static final String FOCUS_PRESSED_ICON = "focus-pressed-23x23.gif"; //$NON-NLS-1$

	public static final String FOCUS_PLUS_PRESSED_ICON = "focus-plus-pressed-23x23.gif"; //$NON-NLS-1$

	public static final String FOCUS_PLUS_DISABLED_ICON = "focus-plus-disabled-23x23.gif"; //$NON-NLS-1$

	public static final String FOCUS_DISABLED_ICON = "focus-disabled-23x23.gif"; //$NON-NLS-1$

}
