/*
 * Warns that the current license will soon expire, reusing the base dialog's header, error label
 * and buttons. The info area names the license type and its expiry date when they are known, and
 * an inline link opens the marketplace checkout. A "Don't show again" checkbox is placed before
 * the inherited buttons. Whichever button is pressed, a ticked box stores askAgain=false in the
 * given preferences before the base class handles the press.
 */
package com.velmetia.licensing.dialogs;

import com.velmetia.platform.marketplace.client.CheckoutEnvironment;
import com.velmetia.platform.marketplace.client.MarketplaceClient;

import java.text.DateFormat;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

import com.velmetia.obf.resources.PluginImages;
import com.velmetia.obf.notice.LicenseNotice;
import com.velmetia.obf.workbench.UmlLabPlugin;

public class ExpiryDialog extends AbstractLicenseDialog {
    
    private Button dontShowAgainButton;
    private final LicenseNotice license;
    /**
     * May be null; in that case the checkbox choice is not stored anywhere.
     */
    private final Preferences preferences;

    public ExpiryDialog(boolean showMarketplace, Shell shell, LicenseNotice license, Preferences preferences) {
        super(shell);
        this.license = license;
        this.preferences = preferences;
    }

    @Override
    protected Image getHeaderImage() {
        return PluginImages.getPluginImage("com.velmetia.umllab.ui", "icons/image-expiry.png");
    }

    @Override
    protected void createInfoArea(Composite parent) {
        Composite header = new Composite(parent, SWT.NONE);
        header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        GridLayout headerLayout = new GridLayout(1, false);
        headerLayout.verticalSpacing = 0;
        headerLayout.marginWidth = 0;
        headerLayout.horizontalSpacing = 3;
        headerLayout.marginHeight = 0;
        header.setLayout(headerLayout);
        
        Label header1 = new Label(header, SWT.NONE);
        header1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        header1.setFont(titleFont);
        header1.setText("UML Lab License is about to Expire");
        
        String licenseDisplay = "UML Lab license"; //$NON-NLS-1$
        String expiryDisplay = "in a few days"; //$NON-NLS-1$

        // Without a license, both fallback phrases stay; with a license but no expiry date, only
        // the type name replaces its fallback.
        if (license != null) {
            licenseDisplay = license.getProvider().getTypeName();
            if (license.getExpiry() != null) {
                // The expiry becomes "on " followed by the full, locale-dependent date, so the
                // sentence reads "... is about to expire on <date>."
                expiryDisplay = "on " + DateFormat.getDateInstance(DateFormat.FULL).format(license.getExpiry().toDate().getTime());
            }
        }
        
        Link header2 = new Link(header, SWT.WRAP);
        header2.setBackground(null);
        GridData header2Layout = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        header2.setLayoutData(header2Layout);
        header2.setFont(smallFont);
        header2.setText(MessageFormat.format("Your current {0} is about to expire {1}.<a>Subscribe for a new license.</a>", licenseDisplay, expiryDisplay));
        header2.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // With no href on the anchor, SWT reports the anchor text in event.text, so this
                // string must match the anchor text in the format pattern exactly.
                if ("Subscribe for a new license.".equals(event.text)) { //$NON-NLS-1$
                    MarketplaceClient.get().openCheckout(UmlLabPlugin.getDefaultDisplay(), "de.ixveza.umllab", CheckoutEnvironment.LIVE);
                }
            };
        });

    }

    /**
     * Left empty because this dialog has no footer content, so the error label directly follows
     * the info area.
     */
    @Override
    protected void createFooterArea(Composite parent) {
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        GridLayout layout = (GridLayout) parent.getLayout();
        // The button bar's grid gains one column per createButton call; the checkbox is added by
        // hand, so it needs this extra column or the buttons would wrap to a new row.
        layout.numColumns++;

        dontShowAgainButton = new Button(parent, SWT.CHECK);
        dontShowAgainButton.setSelection(false);
        GridData dontShowAgainButtonLayout = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        dontShowAgainButton.setLayoutData(dontShowAgainButtonLayout);
        dontShowAgainButton.setText("Don't show again");
        // Called after the checkbox is created, so the checkbox is the leftmost control, ahead of
        // Cancel and Subscribe.
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Runs for both inherited buttons, so the choice is saved even when the user leaves
        // through the cancel button.
        if (dontShowAgainButton.getSelection() && preferences != null) {
            // remember in the preferences that the dialog should not be shown again
            preferences.putBoolean("askAgain", false);
        }
        super.buttonPressed(buttonId);
    }
    
}
