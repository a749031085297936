/*
 * Builds one field editor per formatting key from FormatPreferenceInitializer, so loading, storing
 * and restoring defaults all go through the plug-in store that init assigns.
 */
package com.velmetia.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import com.velmetia.xpandpp.ui.XpandppPlugin;

/**
 * Preference page for the template formatting options, stored in the
 * preference store of the plug-in.
 */
public class FormatPreferencePage 
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	/**
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// The store has to be set here, before the field editors are created and loaded, or they
		// would read and write the page's default store instead.
		this.setPreferenceStore(XpandppPlugin.getDefault().getPreferenceStore());
	}
	
	/**
	 * Create the field editors.
	 */
	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		
		BooleanFieldEditor doAutoFormat = new BooleanFieldEditor(FormatPreferenceInitializer.doAutoFormatKey,
				"Format template view", 32, parent);
		addField(doAutoFormat);
		
		// The second entry of each pair is the string stored under formatModeKey, so the default
		// "2" selects the second choice.
		RadioGroupFieldEditor autoFormatMode = new RadioGroupFieldEditor(FormatPreferenceInitializer.formatModeKey, 
				"Formatting type", 1, new String[][]{
				             {"Continously format template text", "1"},
				             {"Indent new lines / format on request" , "2"}
				         }, getFieldEditorParent(), false) ;
		addField(autoFormatMode);
		
		IntegerFieldEditor indent = new IntegerFieldEditor(FormatPreferenceInitializer.autoIndentSizeKey, "Indentation width:", parent, 2);
		// This text is replaced when the page loads the stored value into each added field editor.
		indent.setStringValue("3");
		// The range is inclusive, so 0 is accepted, and TemplateCache skips automatic formatting
		// when the width is 0.
		indent.setValidRange(0, 99);
		addField(indent);
		// Recomputes the grid columns so that editors with different column counts line up.
		adjustGridLayout();
	}
}
