package com.velmetia.diagrams.preferences;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.ui.ControlUtils;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing
 * <samp>FieldEditorPreferencePage</samp>, we can use the field support built
 * into JFace that allows us to create a page that is small and knows how to
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */
public class LookAndFeelPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private Composite valueLimitGroup;

	/**
	 * The title comes from LookAndFeelPreferencePage_0. GRID lays the editors out in one shared
	 * grid.
	 */
	public LookAndFeelPreferencePage() {
		super(EditorMessages.LookAndFeelPreferencePage_0, FieldEditorPreferencePage.GRID);
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	protected void createFieldEditors() {
		Group icons = null;

		// One column of radio buttons. Each pair is a label followed by the value stored under
		// iconSchemeKey.
		RadioGroupFieldEditor iconScheme = new RadioGroupFieldEditor(PreferenceConstants.iconSchemeKey, EditorMessages.LookAndFeelPreferencePage_1, 1, new String[][]{{
				EditorMessages.LookAndFeelPreferencePage_2, PreferenceConstants.noIconsValue}, {EditorMessages.LookAndFeelPreferencePage_29, PreferenceConstants.umlLabIconsValue}}, getFieldEditorParent(), true);

		addField(iconScheme);

		// The array order is fixed by AbbreviatingRadioGroupFieldEditor: the hide, ellipsis and
		// abbreviate values, then the int key for the character limit.
		addField(new AbbreviatingRadioGroupFieldEditor(PreferenceConstants.stereotypeVisualizationKey, EditorMessages.LookAndFeelPreferencePage_3, new String[]{
				PreferenceConstants.stereotypeHideValue, PreferenceConstants.stereotypeEllipsisValue, PreferenceConstants.stereotypeAbbreviateValue,
				PreferenceConstants.stereotypeCharCountKey}, getFieldEditorParent(), true));

		addField(new AbbreviatingRadioGroupFieldEditor(PreferenceConstants.displayValuesKey, EditorMessages.LookAndFeelPreferencePage_4, new String[]{
				PreferenceConstants.displayValuesHideValue, PreferenceConstants.displayValuesEllipsisValue, PreferenceConstants.displayValuesAbbreviateValue,
				PreferenceConstants.defaultValueCharCountKey}, getFieldEditorParent(), true));

		// Spans three grid columns and grabs only horizontal space, so the group stretches in
		// width but keeps its natural height.
		Group diagramsGroup = new Group(getFieldEditorParent(), SWT.NONE);
		diagramsGroup.setText(EditorMessages.LookAndFeelPreferencePage_26);
		diagramsGroup.setLayout(new GridLayout(1, false));
		diagramsGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
		// A field editor sets its own GridLayout on the parent it is given. The checkboxes
		// therefore share this inner composite instead of replacing the group's layout.
		Composite diagramsGroupControlParent = new Composite(diagramsGroup, SWT.NONE);
		diagramsGroupControlParent.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).create());
		
		addField(new BooleanFieldEditor(PreferenceConstants.explorativeBrowsingTentaclesKey, EditorMessages.LookAndFeelPreferencePage_28, diagramsGroupControlParent));
		
		addField(new BooleanFieldEditor(PreferenceConstants.antialiasKey, EditorMessages.LookAndFeelPreferencePage_8, diagramsGroupControlParent));

		addField(new BooleanFieldEditor(PreferenceConstants.collapseCompartmentsKey, EditorMessages.LookAndFeelPreferencePage_19, diagramsGroupControlParent));
		
		BooleanFieldEditor notesToggle = new BooleanFieldEditor(PreferenceConstants.showCommentIconsKey, EditorMessages.LookAndFeelPreferencePage_21, diagramsGroupControlParent);
		
		addField(notesToggle);
		
		finishLayout();
	}

	private void finishLayout() {
	}

	/**
	 * Called before createFieldEditors, so the store set here is the one the field editors load
	 * from and save to.
	 */
	public void init(IWorkbench workbench) {
		setPreferenceStore(DiagramsEditorPlugin.getDefault().getPreferenceStore());
		setDescription(EditorMessages.LookAndFeelPreferencePage_20);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Calling super first keeps the page's own handling of field editor events, such as
		// validity changes.
		super.propertyChange(event);
		if (PreferenceConstants.displayValuesKey.equals(event.getProperty())) {
			boolean abbreviateSelected = PreferenceConstants.displayValuesAbbreviateValue.equals(event.getNewValue());
			ControlUtils.setEnabledRecursive(valueLimitGroup, abbreviateSelected);
		}
	}
}
