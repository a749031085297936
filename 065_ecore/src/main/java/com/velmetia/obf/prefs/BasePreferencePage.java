package com.velmetia.obf.prefs;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A field editor preference page on the preference store of a plug-in. Subclasses name the
 * plug-in, its store and the id of the page's preference node.
 */
public abstract class BasePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public BasePreferencePage() {
		super(GRID);
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return getPluginPreferenceStore();
	}

	protected abstract String getPluginId();

	protected abstract IPreferenceStore getPluginPreferenceStore();

	protected abstract String getPreferenceNodeId();
}
