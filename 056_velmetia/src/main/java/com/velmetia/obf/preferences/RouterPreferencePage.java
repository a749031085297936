/*
 * Workbench preference page that lets the user pick the global connection router and stores the
 * chosen router id in the layout plugin's preference store.
 */
package com.velmetia.obf.preferences;

import com.velmetia.diagrams.layout.LayoutPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RouterPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	@Override
	protected void createFieldEditors() {
		// Each row pairs a label with the id stored under ROUTER_PREFERENCE; the radios sit in one
		// column, and the final true wraps them in a titled group.
		addField(new RadioGroupFieldEditor(
				RouterPreferenceKeys.ROUTER_PREFERENCE,
				"Global connection router", 1, new String[][] {
						{ "Shortest path router",
								RouterPreferenceKeys.SHORTEST_PATH_ROUTER },
						{ "Manhattan router (orthogonal lines)",
								RouterPreferenceKeys.MANHATTAN_ROUTER },
						{ "Direct router",
								RouterPreferenceKeys.BENDPOINT_ROUTER }
				}, getFieldEditorParent(), true));
	}

	public void init(IWorkbench workbench) {
		// Set the preference store for the preference page.
		setPreferenceStore(LayoutPlugin.getInstance().getPreferenceStore());
	}

}
