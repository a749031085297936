/*
 * Reminder dialog opened by the expiry checker when a license nears its end. It fills the base
 * license dialog's main area with a title and a wrapped link naming the product and expiry date,
 * and adds an information text below. It also puts a "Don't show again" checkbox in the button
 * bar. Pressing any button with the box ticked writes askAgain=false into the per-license
 * preference node passed in, which the caller flushes after the dialog closes.
 */
package com.velmetia.umllab.licensing.dialogs;

import com.velmetia.obf.licenseinfo.LicenseInfo;
import com.velmetia.licensing.TrialLicense;
import com.velmetia.obf.resources.PluginImages;

import java.text.DateFormat;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

public class LicenseExpiryDialog extends AbstractLicenseDialog
{
	private final LicenseInfo license;
	private final Preferences preferences;
	private Button dontShowAgainButton;

	public LicenseExpiryDialog(boolean trial, Shell parent, LicenseInfo license, Preferences preferences)
	{
		// Only a trial license passes a type to the base dialog; otherwise null is passed.
		super(trial ? TrialLicense.LicenseType.TRIAL : null, parent);
		this.license = license;
		this.preferences = preferences;
	}

	@Override
	protected Image getTitleImage()
	{
		return PluginImages.getPluginImage("com.velmetia.umllab.ui", "icons/image-expiry.png");
	}

	@Override
	protected void createMainArea(Composite parent)
	{
		Composite panel = new Composite(parent, 0);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 3;
		gridLayout.marginHeight = 0;
		panel.setLayout(gridLayout);

		Label titleLabel = new Label(panel, 0);
		titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		titleLabel.setFont(titleFont);
		titleLabel.setText("UML Lab License is about to Expire");

		String productName = "UML Lab license";
		String expires = "in a few days";
		// Without license data the generic product wording and "in a few days" are kept; with
		// license data but no expiry date, only the product name is replaced.
		if (license != null)
		{
			productName = license.license.getProductName();
			if (license.expiryDate != null)
			{
				// Uses the FULL date style of the default locale, prefixed with "on".
				expires = "on " + DateFormat.getDateInstance(DateFormat.FULL).format(license.expiryDate.toDate().getTime());
			}
		}
		String text = MessageFormat.format("Your current {0} is about to expire {1}. Please <a>visit our online shop</a> to obtain a new license.",
				productName, expires);

		Link label = new Link(panel, SWT.WRAP);
		label.setBackground(null);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		label.setFont(smallFont);
		label.setText(text);
		label.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Matches on the anchor text, so this string must stay identical to the text
				// inside the <a> tag above.
				if ("visit our online shop".equals(event.text))
				{
					Program.launch(getShopUrl());
				}
			}
		});

	}

	@Override
	protected void createBottomArea(Composite parent)
	{
		Label infoLabel = new Label(parent, SWT.WRAP);
		infoLabel.setFont(LicenseKeyDialog.smallFont);
		infoLabel
				.setText("If you chose the automatic renewal of your UML Lab license, you should have received an invoice and a new license key on receipt of payment. If not, please check your email inbox and spam filter settings or contact us.");
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		GridLayout layout = (GridLayout) parent.getLayout();
		// The checkbox is not added through createButton, so the column count is raised by hand to
		// give it its own cell before the standard buttons are added.
		layout.numColumns++;

		dontShowAgainButton = new Button(parent, SWT.CHECK);
		dontShowAgainButton.setSelection(false);
		dontShowAgainButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		dontShowAgainButton.setText("Don't show again");

		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		// Checked for every button, so ticking the box and closing with any button suppresses
		// future reminders; without a preference node nothing is stored.
		if (dontShowAgainButton.getSelection() && preferences != null)
		{
			preferences.putBoolean("askAgain", false);
		}
		super.buttonPressed(buttonId);
	}
}
