/*
 * Stand-in for the maker's marketplace licensing client UI, which no registry serves: a preference
 * page that shows the state of the licence the subclass reports.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class LicenseDetailsPage extends PreferencePage implements IWorkbenchPreferencePage {

	protected abstract LicenseResponse getCurrentLicenseResponse();

	@Override
	public void init(IWorkbench workbench) {
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents(Composite parent) {
		LicenseResponse response = getCurrentLicenseResponse();
		Label label = new Label(parent, SWT.WRAP);
		label.setText(response == null ? "No licence information is available."
				: response.getValidity() + (response.getResponseDetails() == null ? "" : ": " + response.getResponseDetails()));
		return label;
	}
}
