/*
 * A message dialog with a 'Don't show this warning again' check box whose choice is stored as a
 * boolean preference under the given key. open reads that preference first and, when it is true,
 * returns SUPPRESSED_RESULT without showing anything. Ticking the box only records the choice in a
 * field, and close writes it to the store, so it is kept however the dialog is dismissed.
 * Optionally, ticking the box also disables Cancel.
 */
package com.velmetia.obf.dialogs;

import com.velmetia.umllab.ui.UmlLabPlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class DontShowAgainDialog
	extends MessageDialog
{
	/**
	 * Lets callers tell a dialog skipped because of the stored preference apart from one the user
	 * answered.
	 */
	public static final int SUPPRESSED_RESULT = Integer.MIN_VALUE;
	private final String preferenceKey;
	private Button dontShowButton;
	private boolean dontShowSelected = false;
	private final boolean cancelDisabledWhenChecked;
	/**
	 * Convenience form: no title image, a single OK button as default, and Cancel is never
	 * disabled.
	 */
	public DontShowAgainDialog(Shell parent, String title, String message, int type,
			String preferenceKey)
	{
		this(parent, title, null, message, type, new String[] {IDialogConstants.OK_LABEL}, 0,
				preferenceKey, false);
	}
	public DontShowAgainDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
			String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex, String preferenceKey, boolean cancelDisabledWhenChecked)
	{
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType,
				dialogButtonLabels, defaultIndex);
		this.preferenceKey = preferenceKey;
		this.cancelDisabledWhenChecked = cancelDisabledWhenChecked;
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		((GridLayout) parent.getLayout()).numColumns++;
		Composite buttonBar = new Composite(parent, SWT.NONE);

		buttonBar.setLayout(new RowLayout(SWT.VERTICAL));
		Composite subBar = new Composite(buttonBar, SWT.NONE);

		subBar.setLayout(new GridLayout());
		((GridLayout) subBar.getLayout()).marginWidth = 0;
		// The standard buttons go inside subBar, so the vertical RowLayout places the check box
		// beneath them.
		super.createButtonsForButtonBar(subBar);
		dontShowButton = new Button(buttonBar, SWT.CHECK);
		dontShowButton.setText("Don't show this warning again.");
		dontShowButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				dontShowSelected = dontShowButton.getSelection();
				// Unticking the box re-enables Cancel.
				if (cancelDisabledWhenChecked) {
					getButton(IDialogConstants.CANCEL_ID).setEnabled(!dontShowSelected);
				}
			}
		});
	}
	@Override
	public int open()
	{
		IPreferenceStore store = com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getPersistentPreferenceStore();
		
		// An IPreferenceStore returns false for a key with no value or default, so the dialog
		// keeps appearing until the box has been ticked once.
		if (store.getBoolean(preferenceKey)) {
			return SUPPRESSED_RESULT;
		}
		return super.open();
	}

	@Override
	public boolean close()
	{
		IPreferenceStore store = com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getPersistentPreferenceStore();
	
		// Only a ticked box writes, so closing with it unticked never resets an earlier true.
		if (dontShowSelected) {
			store.setValue(preferenceKey, true);
		}
		return super.close();
	}
}
