/*
 * Asks the user whether to keep or return a leased floating license, shows the lease expiry in the
 * title message, and can request a long-term lease from inside the dialog. okPressed turns the
 * radio choice into keepLicense, which the caller reads through isKeepLicense once the blocking
 * open() returns. When the don't-ask-again box is ticked, the same choice is also written into the
 * license's settings. A successful long-term request forces the keep option on, and a failed one
 * shows the error in the title area while the dialog stays open.
 */
package com.velmetia.umllab.licensing.dialogs;

import com.velmetia.obf.resources.FontFactory;
import com.velmetia.obf.dialogs2.ExpiryNotifier;
import com.velmetia.licensing.FloatingLicense;
import com.velmetia.obf.settings.FloatingSettings;
import com.velmetia.obf.settings.ExitBehavior;
import com.velmetia.obf.settings.LicenseMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.ui.licensing.LicensingMessages;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collections;

import org.eclipse.core.runtime.NullProgressMonitor;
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

public class FloatingLicenseProlongDialog extends TitleAreaDialog {

    /**
     * These widgets are created in createDialogArea and read in okPressed, so they are not null
     * only after the dialog area has been built.
     */
    private Button dontAskAgainCheckbox;
    private Button keepOption;
    private Button returnOption;

    private final FloatingLicense floatingLicense;
    /**
     * Starts as true, so isKeepLicense reports keep when the dialog was closed without going
     * through okPressed.
     */
    private boolean keepLicense = true;

    /**
     * Passes a null license. createDialogArea then shows the message without an expiry date.
     */
    public FloatingLicenseProlongDialog(Shell parent) {
        this(parent, null);
    }

    public FloatingLicenseProlongDialog(final Shell parent, final FloatingLicense floatingLicense) {
        super(parent);
        this.floatingLicense = floatingLicense;
        // Makes open() wait until the dialog closes, so the caller can read isKeepLicense right
        // afterwards.
        setBlockOnOpen(true);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {

        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // The expiry date is formatted only when both the license and its lease exist. Otherwise
        // the message text is set as it is, without formatting.
        if (floatingLicense != null && floatingLicense.getLease() != null) {
            setMessage(MessageFormat.format(LicensingMessages.UMLLabLicensing_askProlong, df.format(floatingLicense.getLease().getValidUntil().getTime())));
        } else {
            setMessage(LicensingMessages.UMLLabLicensing_askProlong);
        }
        setTitle("Floating License");

        final Composite area = (Composite)super.createDialogArea(parent);
        // This cast assumes that the area built by TitleAreaDialog uses a GridLayout.
        final GridLayout gridLayout = (GridLayout)area.getLayout();
        gridLayout.marginLeft = 5;

        final Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        final GridData gd = new GridData(GridData.FILL_BOTH);
        // The container fills the width but does not take spare height, leaving that to the
        // widgets in the area below it.
        gd.grabExcessVerticalSpace = false;
        container.setLayoutData(gd);

        final Label lblSelectOneOf = new Label(container, SWT.NONE);
        lblSelectOneOf.setFont(FontFactory.getFont("sans", 9, SWT.BOLD));
        lblSelectOneOf.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
        lblSelectOneOf.setText(LicensingMessages.FloatingAskProlongationDialog_lblChooseAnAction_text);

        final Group group = new Group(container, SWT.NONE);
        final FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
        fillLayout.spacing = 5;
        group.setLayout(fillLayout);
        final GridData gd_group = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
        group.setLayoutData(gd_group);

        // The two radios share one Group, so selecting one clears the other. Keep is preselected,
        // so pressing OK without any change keeps the license.
        returnOption = new Button(group, SWT.RADIO);
        returnOption.setText(LicensingMessages.UMLLabLicensing_askProlongReturnOption);

        keepOption = new Button(group, SWT.RADIO);
        keepOption.setSelection(true);
        keepOption.setText(LicensingMessages.UMLLabLicensing_askProlongKeepOption);

        // This button sits directly in the area, outside the radio group, so pressing it does not
        // change the radio selection by itself.
        final Button longtermOption = new Button(area, SWT.NONE);
        longtermOption.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                try {
                    // Requests a new lease with the flag set to true and stores it. The radios are
                    // then switched to keep, so the OK that follows does not return the lease that
                    // was just obtained.
                    floatingLicense.requestLease(true, new NullProgressMonitor());
                    floatingLicense.storeLease();
                    keepOption.setSelection(true);
                    returnOption.setSelection(false);
                    // The date is read again from the lease now held by the license, so it shows
                    // the new expiry.
                    final String msg = MessageFormat.format("Successfully prolonged floating license, now valid till {0}", df.format(floatingLicense.getLease().getValidUntil().getTime()));
                    setMessage(msg, IMessageProvider.INFORMATION);
                    StatusLog.getInstance().logMessage(LicenseMessage.SUCCESS_PROLONG_FLOATING);
                } catch (final Exception ae) {
                    StatusLog.getInstance().logMessageWithException(LicenseMessage.FAIL_PROLONG_FLOATING, ae);
                    // Fills the message's format placeholder with an empty string, then adds a
                    // "{1} {2} - {3}" pattern that ExpiryNotifier.formatMessage fills in from the
                    // exception.
                    final String msg = String.format(LicenseMessage.FAIL_PROLONG_FLOATING.getMessage(), "");
                    final String msgAll = ExpiryNotifier.formatMessage(msg + "{1} {2} - {3}", null, ae);
                    setMessage(msgAll, IMessageProvider.ERROR);
                }
            }
        });
        longtermOption.setText(LicensingMessages.UMLLabLicensing_askProlongLongtermOption);

        new Label(area, SWT.NONE); // Spacer

        dontAskAgainCheckbox = new Button(area, SWT.CHECK);
        dontAskAgainCheckbox.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1));
        dontAskAgainCheckbox.setText("Don't ask me again. You can change the default settings at any time in the UML Lab preferences.");

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, so the button bar offers no cancel.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected Point getInitialSize() {
        // A fixed starting size of 600 by 300 pixels.
        return new Point(600, 300);
    }

    @Override
    protected void okPressed() {
        ExitBehavior keepExit;
        // Return is chosen only when its radio is selected; in every other case the license is
        // kept.
        if (returnOption.getSelection()) {
            keepExit = ExitBehavior.RETURN;
            keepLicense = false;
        } else {
            keepExit = ExitBehavior.KEEP;
            keepLicense = true;
        }

        // The choice is stored only when the box is ticked, as the option's byte value under
        // KEEPLICENSE_BEHAVIOUR.
        if (dontAskAgainCheckbox.getSelection()) {
            final Byte option = keepExit.getPersistedValue();
            // The singleton map passes only this one setting to configure.
            floatingLicense.configure(Collections.singletonMap(FloatingSettings.SettingKey.KEEPLICENSE_BEHAVIOUR, option));
        }
        // Closes the dialog, which disposes the widgets. That is why every widget read above has
        // to happen before this call.
        super.okPressed();
    }

    /**
     * Meaningful once open() has returned. It is true unless the return option was confirmed with
     * OK.
     */
    public boolean isKeepLicense() {
        return keepLicense;
    }
}
