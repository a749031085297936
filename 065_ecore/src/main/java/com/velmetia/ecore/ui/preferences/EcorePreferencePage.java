/*
 * Preference page with one boolean setting, stored under "updateEcoreOnSave", that turns on
 * exporting an Ecore model and genmodel on save, followed by two labels that explain the setting.
 */
package com.velmetia.ecore.ui.preferences;

import com.velmetia.ecore.export.EcoreUiPlugin;
import com.velmetia.obf.prefs.BasePreferencePage;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class EcorePreferencePage extends BasePreferencePage {

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		// Only this editor is registered through addField below, so the two labels are display
		// text and store no value.
		BooleanFieldEditor editor = new BooleanFieldEditor("updateEcoreOnSave", "Automatically export/update an EMF Ecore model and genmodel on save. ", parent);
		
		Label label1 = new Label(parent, SWT.NONE);
		label1.setText("Enable the 'Eclipse EMF/Ecore Code Generator' for this setting to take effect.");
		
		Label label2 = new Label(parent, SWT.NONE);
		label2.setText("Note: If 'Generate code automatically on save' is enabled in the Code Generator settings, " +
				       "\nthe EMF Ecore model and genmodel will always be updated.");
		
		addField(editor);
	}

	@Override
	protected String getPluginId() {
		return "com.velmetia.ecore.ui";
	}

	@Override
	protected IPreferenceStore getPluginPreferenceStore() {
		// The setting is read from and saved to the Ecore UI plugin's own preference store.
		return EcoreUiPlugin.getDefault().getPreferenceStore();
	}

	@Override
	protected String getPreferenceNodeId() {
		return "com.velmetia.ecore.ui.preferences.EcorePreferences";
	}
}
