/*
 * Builds a preference page with one checkbox for the enableValidation key, plus a group holding a
 * Reset button and a status label. The checkbox is a field editor bound to the plugin's preference
 * store. The button's listener scans that same store's non-default nodes for keys starting with
 * the dontshow prefix, resets each one to its default, and reports the result in the label.
 */
package com.velmetia.preferences;

import java.util.ArrayList;
import java.util.List;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.workbench.UmlLabPlugin;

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

/**
 * A workbench preference page for constraints validation and resetting "don't show" flags.
 *
 */
public class UmlLabPreferencePage extends FieldEditorPreferencePage implements
    IWorkbenchPreferencePage
{
  /**
   * Holds the label and group made in createContents, so the click handler can report the result
   * and lay the group out again.
   */
  private final class ResetFlagsListener extends SelectionAdapter
  {
    private final Label statusLabel;

    private final Group flagGroup;
    
    private ResetFlagsListener(Label statusLabel, Group flagGroup) {
      this.statusLabel = statusLabel;
      this.flagGroup = flagGroup;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      IPreferenceStore prefs = UmlLabPlugin.getInstance().getPreferenceStore();
      List<String> flagNames = new ArrayList<String>();
      if (prefs instanceof ScopedPreferenceStore) {
        // Passing false leaves out the default node, so only keys that were actually set are
        // collected; a store that is not a ScopedPreferenceStore yields no keys, yet the label
        // still reports success.
        for (IEclipsePreferences node : ((ScopedPreferenceStore) prefs)
            .getPreferenceNodes(false)) {
          try {
            for (String key : node.keys()) {
              if (key.startsWith("com.velmetia.umllab.dontshow")) {
                flagNames.add(key);
              }
            }
          } catch (BackingStoreException ex) {
            // A node whose keys cannot be read is logged and skipped, and the scan goes on with
            // the remaining nodes.
            UmlLabLogger.getInstance().logWarning(
                "Cannot reset \"don't show\" flags.",
                ex,
                new Object[0]);
          }
        }
      }
      // Keys are reset only after every node has been scanned, so no node is changed while its
      // keys are being listed.
      for (String flagName : flagNames) {
        prefs.setToDefault(flagName);
      }
      statusLabel.setText("Flags have been reset.");
      // The label was created without text, so laying the group out again gives the new text room.
      flagGroup.layout();
    }
  }

  /**
   * Constructor.
   */
  public UmlLabPreferencePage() {
    super(FieldEditorPreferencePage.GRID);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void createFieldEditors() {
    BooleanFieldEditor validationEnableEditor = new BooleanFieldEditor(
        "com.velmetia.umllab.enableValidation",
        "Enable Constraints Validation",
        getFieldEditorParent());
    validationEnableEditor.fillIntoGrid(getFieldEditorParent(), 2);
    addField(validationEnableEditor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(IWorkbench workbench) {
    setDescription("UML Lab - common preferences");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Control createContents(Composite parent) {
    // The superclass builds the field editors first, so the reset group is added to the same
    // parent after them.
    Control result = super.createContents(parent);
    Group resetGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
    resetGroup.setLayoutData(GridDataFactory.fillDefaults().create());
    resetGroup.setLayout(new GridLayout(2, false));
    resetGroup.setText("Reset all \"don't show\" flags");
    Button resetButton = new Button(resetGroup, SWT.PUSH);
    resetButton.setText("Reset");
    Label statusLabel = new Label(resetGroup, SWT.NONE);
    resetButton.addSelectionListener(new ResetFlagsListener(statusLabel, resetGroup));
    return result;
  }

  @Override
  protected IPreferenceStore doGetPreferenceStore() {
    // The page's editors and the reset listener both work on this plugin store.
    return UmlLabPlugin.getInstance().getPreferenceStore();
  }
}
