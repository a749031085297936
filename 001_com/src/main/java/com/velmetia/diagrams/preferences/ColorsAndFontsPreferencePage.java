/*
 * Builds a grid preference page with nine color editors and one font editor for the diagram
 * editor, each bound to a key from PreferenceConstants. init runs after construction and points
 * the page at the plugin's preference store and sets its description. createFieldEditors then
 * creates the editors in the order they appear on screen, gives each the same store and registers
 * it with addField. From then on the page base class loads, stores and restores defaults for all
 * of them. Colors are kept as comma-separated red, green, blue strings.
 */
package com.velmetia.diagrams.preferences;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FontFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ColorsAndFontsPreferencePage extends FieldEditorPreferencePage
            implements IWorkbenchPreferencePage {
      public ColorsAndFontsPreferencePage(){
    	  // GRID style lays all editors out in one shared grid whose column count fits the widest
    	  // editor.
    	  super(FieldEditorPreferencePage.GRID); 
      }
	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	protected void createFieldEditors() {
		// This is the same store that init sets on the page; each editor is also given it
		// directly.
		IPreferenceStore prefStore = DiagramsEditorPlugin.getDefault()
		.getPreferenceStore();

		ColorFieldEditor foreground = new ColorFieldEditor(PreferenceConstants.foregroundColorKey, EditorMessages.LookAndFeelPreferencePage_30, getFieldEditorParent());
		foreground.setPreferenceStore(prefStore);
		// Lays the label and color button out across two grid columns, the width every color row
		// uses here.
		foreground.fillIntoGrid(getFieldEditorParent(), 2);
		addField(foreground);

		ColorFieldEditor elementBackgroundFrom = new ColorFieldEditor(PreferenceConstants.elementBackgroundFromColorKey, EditorMessages.LookAndFeelPreferencePage_12, getFieldEditorParent());
		elementBackgroundFrom.setPreferenceStore(prefStore);
		elementBackgroundFrom.fillIntoGrid(getFieldEditorParent(), 2);
		addField(elementBackgroundFrom);

		ColorFieldEditor elementBackgroundTo = new ColorFieldEditor(PreferenceConstants.elementBackgroundToColorKey, EditorMessages.ColorsAndFontsPreferencePage_3, getFieldEditorParent());
		elementBackgroundTo.setPreferenceStore(prefStore);
		elementBackgroundTo.fillIntoGrid(getFieldEditorParent(), 2);
		addField(elementBackgroundTo);

		ColorFieldEditor connectionLineColor = new ColorFieldEditor(PreferenceConstants.connectionLineColorKey, EditorMessages.LookAndFeelPreferencePage_31, getFieldEditorParent());
		connectionLineColor.setPreferenceStore(prefStore);
		connectionLineColor.fillIntoGrid(getFieldEditorParent(), 2);
		addField(connectionLineColor);

		ColorFieldEditor borderColor = new ColorFieldEditor(PreferenceConstants.borderColorKey, EditorMessages.LookAndFeelPreferencePage_13, getFieldEditorParent());
		borderColor.setPreferenceStore(prefStore);
		borderColor.fillIntoGrid(getFieldEditorParent(), 2);
		addField(borderColor);

		ColorFieldEditor diagramBackgroundColor = new ColorFieldEditor(PreferenceConstants.diagramBackgroundColorKey, EditorMessages.LookAndFeelPreferencePage_14, getFieldEditorParent());
		diagramBackgroundColor.setPreferenceStore(prefStore);
		diagramBackgroundColor.fillIntoGrid(getFieldEditorParent(), 2);
		addField(diagramBackgroundColor);

		ColorFieldEditor diagramBackgroundEndColor = new ColorFieldEditor(PreferenceConstants.diagramBackgroundEndColorKey, EditorMessages.LookAndFeelPreferencePage_18, getFieldEditorParent());
		diagramBackgroundEndColor.setPreferenceStore(prefStore);
		diagramBackgroundEndColor.fillIntoGrid(getFieldEditorParent(), 2);
		addField(diagramBackgroundEndColor);		

		ColorFieldEditor outerSelectionColor = new ColorFieldEditor(PreferenceConstants.outerSelectionColorKey, EditorMessages.ColorsAndFontsPreferencePage_2, getFieldEditorParent());
		outerSelectionColor.setPreferenceStore(prefStore);
		outerSelectionColor.fillIntoGrid(getFieldEditorParent(), 2);
		addField(outerSelectionColor);

		ColorFieldEditor innerSelectionColor = new ColorFieldEditor(PreferenceConstants.innerSelectionColorKey, EditorMessages.ColorsAndFontsPreferencePage_1, getFieldEditorParent());
		innerSelectionColor.setPreferenceStore(prefStore);
		innerSelectionColor.fillIntoGrid(getFieldEditorParent(), 2);
		addField(innerSelectionColor);
		
		// Passing null as the preview text means no preview area is created; the row shows the
		// current font and a change button.
		FontFieldEditor standardFont = new FontFieldEditor(PreferenceConstants.standardFontKey, EditorMessages.LookAndFeelPreferencePage_15, null, getFieldEditorParent());
		// Sets the label of that change button.
		standardFont.setChangeButtonText(EditorMessages.LookAndFeelPreferencePage_16);
		standardFont.setPreferenceStore(prefStore);
		addField(standardFont);
	}
	public void init(IWorkbench workbench) {
		// This must be set before the page is shown, so the editors added with addField load from
		// this store.
		setPreferenceStore(DiagramsEditorPlugin.getDefault()
				.getPreferenceStore());
		setDescription(EditorMessages.ColorsAndFontsPreferencePage_0);
	}
}
