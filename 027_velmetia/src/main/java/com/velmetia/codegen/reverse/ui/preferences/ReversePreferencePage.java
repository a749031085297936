/*
 * Preference page with three check boxes for round-trip reverse engineering: parsing changed
 * files, parsing new files in observed folders, and removing deleted files from the model. Each
 * box is bound to its key by a field editor, and the page id, qualifier and default store come
 * from the overrides.
 */
package com.velmetia.codegen.reverse.ui.preferences;

import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.codegen.ui.preferences.LocalSettingsPreferencePage;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

public class ReversePreferencePage extends LocalSettingsPreferencePage {

    @Override
    protected void createFieldEditors() {
        final Composite parent = getFieldEditorParent();

        // fields
        addField(new BooleanFieldEditor("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", "Parse changed files.", parent));
        addField(new BooleanFieldEditor("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", "Parse new/created files contained in observed folders. Configure observed folders in the model's properties on the Round-Trip-Engineering tab.",
                parent));
        addField(new BooleanFieldEditor("com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles", "Remove deleted files from the model.", parent));
    }

    @Override
    protected String getPreferencePageId() {
        return "com.velmetia.codegen.reverse.ui.preferences.ReversePreferences";
    }

    @Override
    protected String getPreferenceQualifier() {
        return "com.velmetia.codegen.reverse";
    }

    /**
     * Returns the same scoped store, under the same qualifier, that CodeStylePriorityPage uses for
     * its defaults.
     */
    @Override
    protected IPreferenceStore getDefaultPreferenceStore() {
        return ReversePlugin.getDefault()
                .getScopedPreferenceStore();
    }

}
