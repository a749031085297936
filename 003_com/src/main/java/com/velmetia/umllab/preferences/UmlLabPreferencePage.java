/*
 * Shows the common preferences page: one checkbox bound to the validation preference, plus a group
 * whose Reset button clears the "don't show" flags. The field editors and the reset action both
 * use the persistent preference store from the workbench plug-in instance. createContents lets the
 * superclass build the field-editor area first, then adds the reset group to the same parent.
 * Pressing Reset collects matching keys from the store's non-default nodes, resets each one and
 * reports success in a status label.
 */
package com.velmetia.umllab.preferences;

import java.util.ArrayList;
import java.util.List;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.ui.UmlLabPlugin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UmlLabPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    // Resets to default every persistent preference whose key starts with
    // "com.velmetia.umllab.dontshow".
    private final class ResetFlagsListener extends SelectionAdapter {

        /**
         * The label starts empty and is filled only after a reset.
         */
        private final Label statusLabel;

        private final Group flagsGroup;

        private ResetFlagsListener(Label statusLabel, Group flagsGroup) {

            this.statusLabel = statusLabel;
            this.flagsGroup = flagsGroup;

        }

        @Override
        public void widgetSelected(SelectionEvent e) {

            IPreferenceStore persistentPreferences = com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getPersistentPreferenceStore();

            // Keys are collected first and reset afterwards, so no node changes while its keys are
            // being iterated.
            List preferencesToDelete = new ArrayList();

            // Only a ScopedPreferenceStore exposes its nodes; any other store leaves the list
            // empty, and the success message still appears.
            if (persistentPreferences instanceof ScopedPreferenceStore) {
                for (IEclipsePreferences eclipsePrefs : ((ScopedPreferenceStore) persistentPreferences)
                        .getPreferenceNodes(false)) {
                    try {
                        for (String key : eclipsePrefs.keys()) {
                            if (key.startsWith("com.velmetia.umllab.dontshow")) {
                                preferencesToDelete.add(key);
                            }
                        }
                    } catch (BackingStoreException e1) {
                        // A failing node is logged and skipped; keys found in the other nodes are
                        // still reset.
                        UmlLabLogger.getInstance().logWarning("Cannot reset \"don't show\" flags.", e1);
                    }
                }
            }

            for (String prefToDelete : (List<String>) preferencesToDelete) {
                // A key found in several nodes is simply reset more than once.
                persistentPreferences.setToDefault(prefToDelete);
            }

            statusLabel.setText("Flags have been reset.");
            // Relayout recomputes the group's sizes so the label, created without text, shows the
            // new message in full.
            flagsGroup.layout();
        }

    }

    /**
     * Create the preference page.
     */
    public UmlLabPreferencePage() {

        // GRID style lays out each field editor's label and control in the columns of one grid.
        super(FieldEditorPreferencePage.GRID);

    }

    /**
     * Create contents of the preference page.
     */
    @Override
    protected void createFieldEditors() {

        BooleanFieldEditor enableValidation = new BooleanFieldEditor("com.velmetia.umllab.enableValidation",
                "Enable Constraints Validation", getFieldEditorParent());

        enableValidation.fillIntoGrid(getFieldEditorParent(), 2);

        addField(enableValidation);

    }

    /**
     * Initialize the preference page.
     */
    @Override
    public void init(IWorkbench workbench) {

        setDescription("UML Lab - common preferences");
    }

    @Override
    protected Control createContents(Composite parent) {

        // Building the superclass content first places the reset group below the field-editor
        // area.
        Control superControl = super.createContents(parent);

        // reset flags group
        Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
        group.setLayoutData(GridDataFactory.fillDefaults().create());
        // The button sits in the left column and the status label in the right.
        group.setLayout(new GridLayout(2, false)); // two columns
        group.setText("Reset all \"don't show\" flags");

        Button resetButton = new Button(group, SWT.PUSH);
        resetButton.setText("Reset");

        Label statusLabel = new Label(group, SWT.NONE);

        resetButton.addSelectionListener(new ResetFlagsListener(statusLabel, group));

        return superControl;
    }

    @Override
    protected IPreferenceStore doGetPreferenceStore() {

        // The page edits the same store that the Reset listener clears.
        return com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getPersistentPreferenceStore();
    }

}
