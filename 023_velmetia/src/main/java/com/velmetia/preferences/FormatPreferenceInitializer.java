/*
 * Registers defaults in the plug-in preference store: automatic formatting on, format mode "2",
 * indentation width 3. The key constants are also read by the preference page, the format handler
 * and the template cache.
 */
package com.velmetia.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

import com.velmetia.xpandpp.ui.XpandppPlugin;

public class FormatPreferenceInitializer extends AbstractPreferenceInitializer {

	public static final String doAutoFormatKey = "xpd++_doAutoFormat";
	public static final String formatModeKey = "xpd++_formatMode";
	public static final String autoIndentSizeKey = "xpd++_autoIndentSize";

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = XpandppPlugin.getDefault().getPreferenceStore();
		store.setDefault(doAutoFormatKey, true);
		// "2" is the value of the "Indent new lines / format on request" choice on the preference
		// page.
		store.setDefault(formatModeKey, "2");
		store.setDefault(autoIndentSizeKey, 3);
	}
}
