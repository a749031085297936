/*
 * Preference page that lets the user pick the default source and target cardinality from four
 * fixed choices. It stores them under the same two keys that the initializer fills, in the diagram
 * plugin's preference store set by init.
 */
package com.velmetia.obf.cardinalitypref;

import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CardinalityPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	/**
	 * Each row is a label and then the stored value, as ComboFieldEditor expects; here both are
	 * the same text.
	 */
	private static final String[][] cardinalityOptions = new String[][] {
		{"0..1", "0..1"}, {"1..1", "1..1"}, {"0..*", "0..*"}, {"1..*", "1..*"},
	};
	
	public CardinalityPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		Group group = new Group(getFieldEditorParent(), SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setText("Default association cardinality");

		ComboFieldEditor sourceField = new ComboFieldEditor(
				"com.velmetia.diagrams.classdiagram.gef.DefaultSourceRoleCardinality",
				"Source end:", cardinalityOptions, group);
		addField(sourceField);
		ComboFieldEditor targetField = new ComboFieldEditor(
				"com.velmetia.diagrams.classdiagram.gef.DefaultTargetRoleCardinality",
				"Target end:", cardinalityOptions, group);
		// The group gets its own four-column grid, and each editor is laid into two of those
		// cells, so the label and combo of both ends share one row.
		group.setLayout(new GridLayout(4, false));
		sourceField.fillIntoGrid(group, 2);
		targetField.fillIntoGrid(group, 2);
		addField(targetField);
	}

	@Override
	public void init(IWorkbench workbench) {
		// The store must be set here, before the field editors load and save their values through
		// it.
		setPreferenceStore(DiagramPlugin.getInstance().getPreferenceStore());
	}

}
