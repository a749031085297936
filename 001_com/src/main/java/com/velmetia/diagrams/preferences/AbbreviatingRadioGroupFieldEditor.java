/*
 * Extends the radio group field editor with three fixed choices, Hide, Ellipsis and Abbreviate,
 * and nests an integer editor for a separate character-limit preference beneath the radio buttons.
 * The caller passes four strings: the stored values for the three choices and, last, the key of
 * the limit preference. The limit controls are enabled only while Abbreviate is selected, kept in
 * step by a selection listener and again after each load. Store, load and default calls and the
 * preference store are passed on to the nested editor, so both preferences are saved and restored
 * together.
 */
package com.velmetia.diagrams.preferences;

import com.velmetia.obf.ui.ControlUtils;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AbbreviatingRadioGroupFieldEditor extends RadioGroupFieldEditor {

	private IntegerFieldEditor charLimitEditor;
	private String charLimitPreferenceName;
	private Button abbreviateButton;
	private Composite charLimitComposite;

	public AbbreviatingRadioGroupFieldEditor(String name, String labelText,
			String[] strings, Composite parent, boolean useGroup) {
		super(name, labelText, 1, toRadioItems(strings), parent, useGroup);
		// The array must hold at least four entries, because index 3 is the limit key; a shorter
		// array throws ArrayIndexOutOfBoundsException here or in toRadioItems.
		charLimitPreferenceName = strings[3];
		createCharLimitControls(parent);
	}
	
	public AbbreviatingRadioGroupFieldEditor(String name, String labelText,
			String[] strings, Composite parent) {
		super(name, labelText, 1, toRadioItems(strings), parent);
		charLimitPreferenceName = strings[3];
		createCharLimitControls(parent);
	}
	
	private void createCharLimitControls(Composite parent) {
		// The limit controls go inside the radio box itself, so they sit under the buttons,
		// indented 17 pixels.
		Composite targetParent = getRadioBoxControl(parent);
		charLimitComposite = new Composite(targetParent, SWT.NONE);
		charLimitComposite.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).indent(17, 0).create());
		
		charLimitEditor = new IntegerFieldEditor(charLimitPreferenceName, "Charachter count limit for (0 for no limit): ", charLimitComposite);
		// Accepts 0 to 1000, where 0 means no limit according to the label.
		charLimitEditor.setValidRange(0, 1000);
		
		// the last radio button labelled "Abbreviate" toggles the limit controls
		for (Control control : targetParent.getChildren()) {
			if (control instanceof Button) {
				String text = ((Button) control).getText();
				// Matching relies on the literal label set in toRadioItems; if several buttons
				// match, the last one wins.
				if ("Abbreviate".equals(text)) {
					abbreviateButton = (Button) control;
				}
			}
		}
		
		if (abbreviateButton == null) {
			throw new IllegalStateException("Expected an \"Abbreviate\" button but none was found");
		}
		
		abbreviateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads getSelection instead of trusting the event, so the limit controls are
				// disabled again when Abbreviate is deselected.
				ControlUtils.setEnabledRecursive(charLimitComposite, abbreviateButton.getSelection());
			}
		});
	}

	@Override
	public void setPreferenceStore(IPreferenceStore store) {
		super.setPreferenceStore(store);
		charLimitEditor.setPreferenceStore(store);
	}
	
	@Override
	protected void doLoad() {
		super.doLoad();
		if (charLimitEditor != null) {
			charLimitEditor.load();
			// Loading sets the radio selection without firing a selection event, so the enabled
			// state is synced here by hand.
			ControlUtils.setEnabledRecursive(charLimitComposite, abbreviateButton.getSelection());
		}
	}
	
	@Override
	protected void doLoadDefault() {
		super.doLoadDefault();
		if (charLimitEditor != null) {
			charLimitEditor.loadDefault();
			ControlUtils.setEnabledRecursive(charLimitComposite, abbreviateButton.getSelection());
		}
	}
	
	@Override
	protected void doStore() {
		super.doStore();
		if (charLimitEditor != null) {
			// The limit is stored whichever choice is selected, so a value typed before switching
			// away is kept.
			charLimitEditor.store();
		}
	}
	
	private static String[][] toRadioItems(String[] strings) {
		// Example: {"a","b","c","limitKey"} gives Hide→"a", Ellipsis→"b", Abbreviate→"c"; index 3
		// is not used here.
		return new String[][] {{"Hide", strings[0]}, {"Ellipsis", strings[1]}, {"Abbreviate", strings[2]}};
	}

}
