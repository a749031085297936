package com.velmetia.feedback;

import com.velmetia.bugreport.ReportingPlugin;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Last wizard page: the text that will be sent, built from the earlier pages and editable. Until
 * the user edits it, the text is rebuilt whenever the page is shown; "Restore Original" rebuilds
 * it after edits. Subclasses build the text in restoreOriginal and add their own controls above
 * it in createDetailsControls.
 */
public abstract class SummaryWizardPage extends WizardPage {

	private static final String NAME = "Summary";

	protected Text summaryText;

	/**
	 * Enabled once the user has edited the text.
	 */
	protected Button restoreButton;

	protected SummaryWizardPage() {
		super(NAME);
	}

	@Override
	public void createControl(Composite parent) {
		setTitle(NAME);
		setMessage("Please review the report below. You may edit it before it is sent.");

		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(1, false));

		Composite details = new Composite(main, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(details);
		createDetailsControls(details);

		summaryText = new Text(main, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		ReportingPlugin plugin = ReportingPlugin.getInstance();
		if (plugin != null) {
			summaryText.setFont(plugin.getFontRegistry().get(ReportingPlugin.MONOSPACE_FONT_NAME));
		}
		GridDataFactory.fillDefaults().grab(true, true).hint(600, 300).applyTo(summaryText);

		restoreButton = new Button(main, SWT.PUSH);
		restoreButton.setText("Restore Original");
		restoreButton.setEnabled(false);
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).applyTo(restoreButton);
		restoreButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				restoreOriginal();
			}
		});
		summaryText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				restoreButton.setEnabled(true);
			}
		});

		setControl(main);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && !restoreButton.isEnabled()) {
			restoreOriginal();
		}
		super.setVisible(visible);
	}

	/**
	 * Rebuilds the text from the earlier pages and disables the restore button.
	 */
	protected abstract void restoreOriginal();

	/**
	 * Adds the controls shown above the text to the given composite.
	 */
	protected abstract void createDetailsControls(Composite parent);

	/**
	 * The text as it will be sent. When the wizard finishes on another page, the text is built as
	 * showing this page would build it.
	 */
	public String getText() {
		if (!isCurrentPage() && !restoreButton.isEnabled()) {
			restoreOriginal();
		}
		return summaryText.getText();
	}
}
