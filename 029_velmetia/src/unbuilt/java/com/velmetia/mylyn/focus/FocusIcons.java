/*
 * Names the icon folder and the file names of the focus button icons in normal, plus, pressed and
 * disabled variants.
 */
package com.velmetia.mylyn.focus;

public interface FocusIcons
{
   /**
    * Passed to the plugin's image registry as the folder holding the icons below.
    */
   static final String ICONS_PATH = "icons/"; //$NON-NLS-1$

   static final String ICON_FOCUS = "focus-23x23.gif"; //$NON-NLS-1$

   static final String ICON_FOCUS_PLUS = "focus-plus-23x23.gif"; //$NON-NLS-1$

   static final String ICON_FOCUS_PRESSED = "focus-pressed-23x23.gif"; //$NON-NLS-1$

   static final String ICON_FOCUS_PLUS_PRESSED = "focus-plus-pressed-23x23.gif"; //$NON-NLS-1$

   static final String ICON_FOCUS_PLUS_DISABLED = "focus-plus-disabled-23x23.gif"; //$NON-NLS-1$

   static final String ICON_FOCUS_DISABLED = "focus-disabled-23x23.gif"; //$NON-NLS-1$
}
