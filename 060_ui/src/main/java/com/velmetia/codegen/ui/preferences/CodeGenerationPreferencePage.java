/*
 * Workspace preference page for the pretty-print and generate-on-save flags under the
 * "com.velmetia.codegen.common" qualifier. When an element is set, LocalSettingsPreferencePage
 * swaps in a model or project scoped store, and otherwise it uses CodeGenPlugin's instance-scope
 * store.
 */
package com.velmetia.codegen.ui.preferences;

import com.velmetia.codegen.ui.core.CodeGenPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

/**
   This class exposes the available preferences for code generation.
 */
public class CodeGenerationPreferencePage extends LocalSettingsPreferencePage {

	@Override
	protected void createFieldEditors() {

		Composite parent = getFieldEditorParent();
		
		BooleanFieldEditor prettyPrint = new BooleanFieldEditor("com.velmetia.codegen.common.PrettyPrintAfterGeneratingCode",
				"Apply pretty-printer to generated code", parent);

		// FirstSavePrompt writes this same key after its dialog, so the user's choice there shows
		// up in this checkbox.
		BooleanFieldEditor generateOnSave = new BooleanFieldEditor("com.velmetia.codegen.common.GenerateCodeOnSave", 
				"Generate code automatically on save", parent);
		
		addField(prettyPrint);
		addField(generateOnSave);
	}
	
	@Override
	protected String getPreferenceQualifier() {
		return "com.velmetia.codegen.common";
	}

	@Override
	protected IPreferenceStore getDefaultPreferenceStore() {
		return CodeGenPlugin.getDefault().getScopedPreferenceStore();
	}

	@Override
	protected String getPreferencePageId() {
		return "com.velmetia.codegen.common.ui.preferences.CodeGenerationPreferences";
	}

}
