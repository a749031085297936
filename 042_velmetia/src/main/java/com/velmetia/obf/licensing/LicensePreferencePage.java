/*
 * Workbench preference page that hosts a LicensePreferenceSection and removes the Defaults and
 * Apply buttons. On OK it has the section save the entered key. On dispose it lets the section
 * unregister its listeners and cancel its message job.
 */
package com.velmetia.obf.licensing;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.licensing.LicenseManager;

public class LicensePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private LicensePreferenceSection section;
	private final LicenseManager licenseService = UmlLabPlugin.getInstance().getSharedState();

	@Override
	public void init(IWorkbench workbench) {
	}

	public LicensePreferencePage() {
		super();
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents(Composite parent) {
		section = new LicensePreferenceSection(licenseService, this);
		attachSection(section, parent);
		// The parent itself is returned as the page contents. The section builds its controls
		// directly into it.
		return parent;
	}

	private void attachSection(LicensePreferenceSection preferenceSection, Composite parent) {
		// attachTo registers listeners and builds the UI first. The stored key is then loaded into
		// the section's model.
		preferenceSection.attachTo(parent);

		// get the current values and push them into the preference section
		preferenceSection.loadLicenseKey();
	}

	@Override
	public void dispose() {
		if (section != null) {
			section.dispose();
		}
		// The field is cleared, so performOk after dispose skips the section.
		section = null;
		super.dispose();
	}

	@Override
	public boolean performOk() {
		if (section != null) {
			section.performOk();
		}
		// Returns the superclass result whether or not the section applied anything.
		return super.performOk();
	}

	protected LicensePreferenceSection getSection() {
		return section;
	}
}
