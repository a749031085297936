/*
 * Asks whether a floating license should be kept or returned, through a radio choice, a button
 * that prolongs the license long term on the spot, and a checkbox that stores the choice as the
 * default. The message names the license's end date when a validity is known. Prolonging calls
 * into the license, forces the keep option, and reports either the new end date or an error in the
 * title area. On OK, okPressed turns the radio choice into an ExitBehavior, optionally persists it
 * through the license settings, and records it in keepLicense, which callers read through
 * isKeepLicense after the blocking open returns.
 */
package com.velmetia.licensing.dialogs;

import com.velmetia.licensing.FloatingLicense;
import com.velmetia.obf.floating.LicenseSettings;
import com.velmetia.obf.settings.ExitBehavior;
import com.velmetia.obf.settings.LicenseMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.licensing.expiry.LicenseErrorReporter;
import com.velmetia.licensing.ui.LicensingMessages;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.velmetia.obf.resources.FontFactory;

public class FloatingProlongDialog extends TitleAreaDialog {

    private Button keepButton;
    private Button returnButton;

    /**
     * May be null when the dialog is built with the single-argument constructor; the message then
     * falls back to the unformatted prompt.
     */
    private final FloatingLicense license;

    private Button dontAskAgainCheck;

    /**
     * Starts as true, so closing the dialog without OK reports the license as kept.
     */
    private boolean keepLicense = true;
    
    public FloatingProlongDialog(Shell parentShell) {
        this(parentShell, null);
    }
    
    public FloatingProlongDialog(Shell parentShell, FloatingLicense license) {
        super(parentShell);
        this.license = license;
        // open blocks until the dialog closes, so isKeepLicense can be read right after it
        // returns.
        setBlockOnOpen(true);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        // A short date-and-time format, also reused by the prolong listener to show the new end
        // date.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        if (license != null && license.getValidity() != null) {
            // The prompt's placeholder receives the validity end date; without a validity, the raw
            // prompt text is shown as is.
            setMessage(MessageFormat.format(LicensingMessages.UMLLabLicensing_askProlong,
                    df.format(license.getValidity().getEndDate().getTime())));
        } else {
            setMessage(LicensingMessages.UMLLabLicensing_askProlong);
        }
        setTitle("Floating License");

        Composite area = (Composite) super.createDialogArea(parent);
        // The area from the base dialog already has a GridLayout, so it can be cast and given a
        // small extra left margin.
        GridLayout layout = (GridLayout) area.getLayout();
        layout.marginLeft = 5;

        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        GridData gd_container = new GridData(GridData.FILL_BOTH);
        // The container fills horizontally but takes no spare height, leaving that to the checkbox
        // further down.
        gd_container.grabExcessVerticalSpace = false;
        container.setLayoutData(gd_container);

        Label lblChooseAnAction = new Label(container, SWT.NONE);
        lblChooseAnAction.setFont(FontFactory.getFont("sans", 9, SWT.BOLD));
        GridData gd_lblChooseAnAction = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
        lblChooseAnAction.setLayoutData(gd_lblChooseAnAction);
        lblChooseAnAction.setText(LicensingMessages.FloatingAskProlongationDialog_lblChooseAnAction_text);

        Group group = new Group(container, SWT.NONE);
        FillLayout fl_group = new FillLayout(SWT.VERTICAL);
        fl_group.spacing = 5;
        group.setLayout(fl_group);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

        returnButton = new Button(group, SWT.RADIO);
        returnButton.setText(LicensingMessages.UMLLabLicensing_askProlongReturnOption);
        
        // Keep is preselected, matching the initial value of keepLicense.
        keepButton = new Button(group, SWT.RADIO);
        keepButton.setSelection(true);
        keepButton.setText(LicensingMessages.UMLLabLicensing_askProlongKeepOption);

        Button prolongButton = new Button(area, SWT.NONE);
        prolongButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {                
                try {
                    // The license is marked long term before prolong is called; after a success
                    // the radio choice is reset to keep, so OK does not return the license that
                    // was just prolonged.
                    license.setLongterm(true);
                    license.prolong();
                    keepButton.setSelection(true);
                    returnButton.setSelection(false);
                    
                    // The validity is read again after prolong, so the message shows the updated
                    // end date.
                    String info = MessageFormat.format("Successfully prolonged floating license, now valid till {0}",
                            df.format(license.getValidity().getEndDate().getTime()));
                    setMessage(info, IMessageProvider.INFORMATION);
                    
                    // log license status
                    StatusLog.getInstance().logMessage(LicenseMessage.SUCCESS_PROLONG_FLOATING);
                } catch (Exception ex) {
                    // log license status
                    StatusLog.getInstance().logMessageWithException(LicenseMessage.FAIL_PROLONG_FLOATING, ex);
                    
                    // build error message
                    String errorMsg = String.format(LicenseMessage.FAIL_PROLONG_FLOATING.getMessage(), "");
                    // The failure message is formatted with an empty argument, the placeholders
                    // {1} to {3} are appended, and the template is handed with the exception to
                    // LicenseErrorReporter.buildMessage.
                    errorMsg += "{1} {2} - {3}";
                    errorMsg = LicenseErrorReporter.buildMessage(errorMsg, null, ex);

                    // Shown in the title area as an error while the dialog stays open, so the user
                    // can still pick an option or try again.
                    setMessage(errorMsg, IMessageProvider.ERROR);
                }
            }
        });
        prolongButton.setText(LicensingMessages.UMLLabLicensing_askProlongLongtermOption);

        // An empty label that acts as a spacer row between the prolong button and the checkbox.
        new Label(area, SWT.NONE);

        dontAskAgainCheck = new Button(area, SWT.CHECK);
        // Grabbing vertical space with bottom alignment pushes the checkbox to the bottom of the
        // area.
        dontAskAgainCheck.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1));
        dontAskAgainCheck.setText("Don't ask me again. You can change the default settings at any time in the UML Lab preferences.");
        
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button exists, so okPressed is the single path that updates keepLicense and
        // the settings.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected Point getInitialSize() {
        // A fixed initial size of 600 by 300 pixels, used instead of the computed preferred size.
        return new Point(600, 300);
    }
    
     @Override
    protected void okPressed() {
        ExitBehavior licenseChoice;
        // Return counts only when its radio button is selected; every other state counts as keep.
        if (returnButton.getSelection()) {
            licenseChoice = ExitBehavior.RETURN;
            keepLicense = false;
        } else {
            licenseChoice = ExitBehavior.KEEP;
            keepLicense = true;
        }

        // update custom settings
        if (dontAskAgainCheck.getSelection()) {
            // store flag
            Byte defaultValue = licenseChoice.getPersistedValue();
            // A single-entry map keyed by the settings key's enum name, holding the chosen
            // behaviour's persisted byte.
            Map<String, Byte> properties = Collections.<String, Byte>singletonMap(LicenseSettings.Key.KEEPLICENSE_BEHAVIOUR.name(), defaultValue);
            license.updateSettings(properties);
        }

        super.okPressed();
    }

    public boolean isKeepLicense() {
        return keepLicense;
    }

}
