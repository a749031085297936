/*
 * Shows a message dialog with a "Don't show this warning again" checkbox tied to a boolean
 * preference in the plugin's store. Once that preference is true, open returns SUPPRESSED_RESULT
 * without showing anything. close sets the preference to true when the box was ticked, so later
 * opens are skipped. Nothing here sets it back to false.
 */
package com.velmetia.umllab.dialogs;

import com.velmetia.obf.workbench.UmlLabPlugin;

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

/**
 * Dialog with the toggle to not show the dialog again.
 * 
 */
public class ToggleMessageDialog extends MessageDialog {

	/**
	 * Equals Integer.MIN_VALUE, so it cannot collide with a button index or with SWT.DEFAULT,
	 * which is returned when the dialog closes without a button.
	 */
	public static final int SUPPRESSED_RESULT = -0x80000000;
	
	 private final String preferenceKey;
	 private Button toggleButton;
	 private boolean dontShowAgain = false;
	/**
	 * When true, ticking the box disables the second button (index 1) and unticking enables it
	 * again. This needs at least two button labels, because getButton(1) otherwise returns null.
	 */
	private final boolean disableCancelOnToggle;
	
	/**
	 * Creates a new toggle message dialog with given message and title.
	 * 
	 * @param parentShell the dialog parent
	 * @param dialogTitle the dialog's title
	 * @param message the message to show
	 * @param dialogImageType one of the dialog image types from {@link MessageDialog}
	 * @param preferenceKey the preference key to toggle
	 */
	public ToggleMessageDialog(Shell parentShell, String dialogTitle, String message, int dialogImageType, String preferenceKey) {
	    // One OK button as the default, no title image, and cancel disabling off.
	    this(parentShell, dialogTitle, null, message, dialogImageType, new String[] { IDialogConstants.OK_LABEL }, 0, preferenceKey, false);
	}
	
	public ToggleMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
			String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex, String preferenceKey, boolean disableCancelOnToggle) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType,
				dialogButtonLabels, defaultIndex);
		this.preferenceKey = preferenceKey;
		this.disableCancelOnToggle = disableCancelOnToggle;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	    ((GridLayout)parent.getLayout()).numColumns++;
            
	    Composite buttonPanel = new Composite(parent, SWT.NONE);
	    buttonPanel.setLayout(new RowLayout(SWT.VERTICAL));

	    Composite buttons = new Composite(buttonPanel, SWT.NONE);
	    GridLayout layout = new GridLayout();
	    layout.marginWidth = 0;
	    buttons.setLayout(layout);
            
		super.createButtonsForButtonBar(buttons);
	    
	    toggleButton = new Button(buttonPanel, SWT.CHECK);
	    toggleButton.setText("Don't show this warning again.");
            
		toggleButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				dontShowAgain = toggleButton.getSelection();
				if (disableCancelOnToggle) {
					getButton(1).setEnabled(!dontShowAgain);
				}
			}
		});
	}
	
	@Override
    public int open() {
        // Read on every open, so another dialog that sets the same key also suppresses this one.
        if (UmlLabPlugin.getInstance().getPreferenceStore().getBoolean(preferenceKey)) {
        	return SUPPRESSED_RESULT;
        }
		return super.open();
    }
	
	@Override
	public boolean close() {
		IPreferenceStore store = UmlLabPlugin.getInstance().getPreferenceStore();
	    // Runs on each button press that closes the dialog, so a ticked box is stored whichever
	    // button was chosen.
	    if (dontShowAgain) {
	        store.setValue(preferenceKey, true);
	    }
		return super.close();
	}
}
