/*
 * Dialog for entering a license key or a license server address. The main area links to ordering
 * and academic pages, and the extra area holds a multi-line input with a paste button and a
 * Continue button. KeyTextListener checks each edit to enable Continue, and both buttons hand the
 * text to activateLicense. activateLicense activates it through the shared LicenseManager, then
 * closes the dialog with OK on success or shows the error and stays open. An error message passed
 * to the constructor is shown as soon as the dialog area is built.
 */
package com.velmetia.umllab.licensing.dialogs;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.keys.LicenseKeyValidator;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.TrialLicense;
import com.velmetia.obf.resources.PluginImages;
import com.velmetia.emf.util.HttpClientUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.velmetia.obf.exception.LicenseException;

public class LicenseKeyDialog extends AbstractLicenseDialog
{
	private final String errorMessage;

	public LicenseKeyDialog(Shell parent, TrialLicense.LicenseType licenseType, String errorMessage)
	{
		super(licenseType, parent);
		this.errorMessage = errorMessage;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Control control = super.createDialogArea(parent);
		// Runs after the base area is created, so the constructor's message, possibly null, is
		// reported on the built dialog.
		reportError(errorMessage);
		return control;
	}

	@Override
	protected Image getTitleImage()
	{
		return PluginImages.getPluginImage("com.velmetia.umllab.ui", "icons/image-needlicense.png");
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
		titleLabel.setText("Configure your UML Lab License");

		String infoText = "If you already purchased a new license key, please enter it in the license preferences. Otherwise you can <a>order a license</a> "
				+ "in our webshop. Please note our <a>Academic Program</a> for free academic licenses.";

		Link link = new Link(panel, SWT.WRAP);
		link.setBackground(null);
		link.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		link.setFont(smallFont);
		link.setText(infoText);
		link.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Handlers match on anchor text, so each string must stay identical to its <a>
				// text in infoText.
				if ("order a license".equals(event.text))
					Program.launch(getShopUrl());
				else if ("Academic Program".equals(event.text))
					Program.launch(HttpClientUtils.appendOriginToString("http://www.vendor.example/academic/"));
			}
		});
	}

	@Override
	protected void createExtraArea(Composite parent)
	{
		final Text keyText = new Text(parent, SWT.MULTI | SWT.BORDER);
		keyText.setFont(smallFont);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gridData.heightHint = 60;
		keyText.setLayoutData(gridData);
		// Input is capped at 2000 characters, and the paste handler below applies the same cap.
		keyText.setTextLimit(2000);

		Composite panel = new Composite(parent, 0);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		panel.setLayout(gridLayout);

		Button button = new Button(panel, 0);
		button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		button.setText("Paste from clipboard");
		button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				Clipboard clipboard = new Clipboard(getShell().getDisplay());
				Object contents = clipboard.getContents(TextTransfer.getInstance());
				if (contents instanceof String)
				{
					String content = (String) contents;
					// Clipboard text over the limit is cut: 2500 characters become the first 2000.
					if (content.length() <= keyText.getTextLimit())
					{
						keyText.setText(content);
					}
					else
					{
						keyText.setText(content.substring(0, keyText.getTextLimit()));
					}
				}
				// The SWT clipboard holds native resources and is disposed right after use.
				clipboard.dispose();
				// Pasting activates at once without waiting for Continue; when text was pasted,
				// setText above has already fired KeyTextListener.
				activateLicense(keyText.getText());
			}
		});
		// Empty label that takes the spare width, so Continue sits at the right edge of the
		// three-column row.
		Label l1 = new Label(panel, 0);
		l1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		Button continueButton = new Button(panel, 0);
		// Stays disabled until KeyTextListener accepts the input.
		continueButton.setEnabled(false);
		continueButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		continueButton.setText("Continue");
		continueButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				activateLicense(keyText.getText());
			}
		});
		keyText.addModifyListener(new KeyTextListener(continueButton, keyText));
	}

	/**
	 * Re-evaluates the input on every modification and enables Continue when it looks usable.
	 */
	private final class KeyTextListener implements ModifyListener
	{
		private final LicenseKeyValidator keyValidator = new LicenseKeyValidator();
		private final Button okButton;
		private final Text keyText;

		public KeyTextListener(Button button, Text keyText)
		{
			this.okButton = button;
			this.keyText = keyText;
		}

		public void modifyText(ModifyEvent e)
		{
			// Clears the previous error first, so only a problem with the current input is shown.
			reportError(null);
			String keyText = this.keyText.getText();
			// long input is treated as a license key, short input may be a license server URL
			if (keyText.length() > 100)
			{
				try
				{
					keyValidator.validate(keyText);
					// Only a key the validator accepts enables the button here; a rejected key
					// reports the validator's message.
					this.okButton.setEnabled(true);
				}
				catch (LicenseException e1)
				{
					reportError(e1.getMessage());
				}
			}
			else
			{
				if (keyText.matches("http[s]?://.*"))
				{
					this.okButton.setEnabled(true);
				}
				else
				{
					this.okButton.setEnabled(false);
				}
			}
		}
	}

	@Override
	protected void createBottomArea(Composite parent)
	{
		Label line = new Label(parent, SWT.SEPARATOR | SWT.SHADOW_IN | SWT.HORIZONTAL);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// The height hint gives the separator vertical spacing above the information text.
		gd.heightHint = 20;
		line.setLayoutData(gd);

		Label infoLabel = new Label(parent, SWT.WRAP);
		infoLabel.setFont(smallFont);
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		infoLabel
				.setText("If you chose the automatic renewal of your UML Lab license, you should have received an invoice and a new license key on receipt of payment. If not, please check your email inbox and spam filter settings or contact us.");

		Link link = new Link(parent, 0);
		link.setFont(smallFont);
		link.setText("If you like, <a>send us your feedback</a> to help improving UML Lab.");
		link.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				if ("send us your feedback".equals(event.text))
					Program.launch(HttpClientUtils.appendOriginToString("http://www.vendor.example/product/feedback/"));
			}
		});
	}

	private void activateLicense(String text)
	{
		// Null or blank input, such as a paste with no text, is ignored without any message.
		if ((text == null) || (text.trim().length() == 0)) return;
		LicenseManager manager = UmlLabPlugin.getInstance().getSharedState();
		try
		{
			manager.activate(text);
			// okPressed closes the dialog with return code OK, which the caller tells apart from
			// code 1, cancel.
			okPressed();
		}
		catch (Exception e)
		{
			// Any activation failure keeps the dialog open and shows the exception's message.
			reportError(e.getMessage());
		}
	}
}
