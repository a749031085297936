/*
 * Preference page with three check boxes for round-trip reverse engineering: parse changed files,
 * parse new files in observed folders, and remove deleted files from the model. Each field editor
 * is bound to its own boolean key, and the default store is the same plugin-scoped store and
 * qualifier used by CodestylePriorityPage.
 */
package com.velmetia.reverse.preferences;

import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.codegen.ui.preferences.LocalSettingsPreferencePage;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

public class ReversePreferencePage extends LocalSettingsPreferencePage {
	
	@Override
	protected void createFieldEditors() 
	{
		Composite parent = this.getFieldEditorParent();
		this.addField(new BooleanFieldEditor(
				"com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", 
				"Parse changed files.", parent));
		this.addField(new BooleanFieldEditor(
				"com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", 
				"Parse new/created files contained in observed folders. Configure observed folders in the model's properties on the Round-Trip-Engineering tab.",
				parent));
		this.addField(new BooleanFieldEditor(
				"com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles", 
				"Remove deleted files from the model.", parent));	
	}
	
	@Override
	protected String getPreferencePageId()
	{
		return "com.velmetia.codegen.reverse.ui.preferences.ReversePreferences";
	}

	@Override
	protected String getPreferenceQualifier()
	{
		return "com.velmetia.codegen.reverse";
	}

	@Override
	protected IPreferenceStore getDefaultPreferenceStore()
	{
		// The same plugin-scoped store that CodestylePriorityPage reads when local settings are
		// off.
		return ReversePlugin.getDefault().getScopedPreferenceStore();
	}
}
