/*
 * Stand-in for the maker's marketplace licensing client UI, which no registry serves: the part of a
 * preference page where a licence key is entered and activated, with an area for the feedback.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import com.velmetia.platform.marketplace.client.CheckoutEnvironment;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class AcademicLicenseDetailsPart {

	private Composite feedback;

	public AcademicLicenseDetailsPart(PreferencePage page) {
	}

	protected abstract void licenseActivationTriggered(String key);

	protected abstract String getEnteredLicenseKey();

	protected abstract String getSolutionId();

	protected abstract LicenseResponse getLicenseResponse();

	protected abstract CheckoutEnvironment getEnvironment();

	protected abstract void refreshLicenseInformation();

	public void createContents(Composite parent, PreferencePage preferencePage) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(3, false));
		new Label(area, SWT.NONE).setText("Licence key:");
		final Text key = new Text(area, SWT.BORDER);
		key.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		String entered = getEnteredLicenseKey();
		key.setText(entered == null ? "" : entered);
		Button activate = new Button(area, SWT.PUSH);
		activate.setText("Activate");
		activate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				licenseActivationTriggered(key.getText().trim());
			}
		});
		feedback = new Composite(area, SWT.NONE);
		feedback.setLayout(new GridLayout(1, false));
		feedback.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		refreshLicenseInformation();
	}

	public Composite getlicenseValidationFeedbackComponent() {
		return feedback;
	}
}
