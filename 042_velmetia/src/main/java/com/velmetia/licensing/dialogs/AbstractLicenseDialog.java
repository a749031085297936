/*
 * Base for modal licensing dialogs that stack a header image, a subclass-filled info area and
 * footer, and a red error label above a button bar with a cancel button and a Subscribe button.
 * Subclasses supply the image and both content areas through abstract hooks, which
 * createDialogArea calls in a fixed order. Pressing Subscribe first runs buttonPressed, which
 * opens the marketplace checkout, and then an extra selection listener closes the dialog.
 * openActivationPage opens a single preference page and, once a license is obtained, closes the
 * dialog; otherwise it sends the failure text to showLicenseError.
 */
package com.velmetia.licensing.dialogs;

import com.velmetia.platform.marketplace.client.CheckoutEnvironment;
import com.velmetia.platform.marketplace.client.MarketplaceClient;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

import com.velmetia.obf.resources.FontFactory;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.workbench.UmlLabPlugin;

public abstract class AbstractLicenseDialog extends Dialog {

    /**
     * Fonts shared by every instance and subclass. They are fetched once through FontFactory when
     * the class loads.
     */
    protected static final Font smallFont = FontFactory.getFont("Arial", 9, SWT.NONE);
    protected static final Font titleFont = FontFactory.getFont("Arial", 11, SWT.BOLD);

    /**
     * Created at the end of createDialogArea and null until then, which showLicenseError checks
     * before using it.
     */
    private Label errorLabel;

    public AbstractLicenseDialog(Shell parent) {
        super(parent);
        // application modal dialog with a title bar
        setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        // The area becomes a one-column grid with no spacing or margins, so the header image sits
        // flush with the dialog edges and the info composite follows directly below it.
        Composite area = (Composite) super.createDialogArea(parent);

        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        area.setLayout(layout);

        // The header is built first so it is the top row; createHeader also sets this area's
        // layout data, tying its width hint to the image width.
        createHeader(area);
        
        Composite info = new Composite(area, SWT.NONE);
        GridLayout infoLayout = new GridLayout(1, false);
        infoLayout.verticalSpacing = 2;
        infoLayout.marginRight = 15;
        infoLayout.marginLeft = 15;
        infoLayout.marginTop = 15;
        info.setLayout(infoLayout);
        info.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
        
        // Subclass content and footer go into the padded info composite in this order; the error
        // label is added after both, so it is always the last row.
        createInfoArea(info);
        
        createFooterArea(info);
        
        // error note
        errorLabel = new Label(info, SWT.WRAP);
        errorLabel.setForeground(FontFactory.getColor(SWT.COLOR_RED));
        errorLabel.setFont(smallFont);
        GridData veLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        veLayoutData.heightHint = 30; // space for 2 lines in small font without 
                                      // having to calculate it at runtime
        errorLabel.setLayoutData(veLayoutData);

        return area;
    }

    private void createHeader(Composite parent) {
        Label image = new Label(parent, SWT.SHADOW_NONE);
        image.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        // getHeaderImage must not return null here, because its bounds are read to size the whole
        // dialog area.
        Image headerImage = getHeaderImage();
        image.setImage(headerImage);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.verticalAlignment = SWT.TOP;
        layoutData.horizontalAlignment = SWT.LEFT;
        layoutData.widthHint = headerImage.getBounds().width;
        // This sets the layout data of the parent, not of the image label, so the dialog area asks
        // for exactly the header image's width.
        parent.setLayoutData(layoutData);
    }

    protected abstract Image getHeaderImage();

    protected abstract void createInfoArea(Composite parent);

    protected abstract void createFooterArea(Composite parent);
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Cancel is created first, and Subscribe, with the custom id 11, is made the default
        // button.
        createButton(parent, IDialogConstants.CANCEL_ID, "Back to Eclipse", false);
        Button subscribeButton = createButton(parent, 11, "Subscribe", true);
        // createButton already registered a listener that calls buttonPressed, and that listener
        // was added first, so the checkout opens before this listener closes the dialog.
        subscribeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                close();
            }
        });
    }

    protected void openActivationPage() {
        // This id is passed as the only displayed page, so the preference dialog shows just this
        // one page.
        String preferenceNodeId = "com.velmetia.umllab.ui.licensing.preferences.AcademicLicenseActivationPage";
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getParentShell(), preferenceNodeId, new String[] {preferenceNodeId}, null);
        // A license is requested only when the preference dialog ends with OK; cancelling it
        // leaves this dialog open and unchanged.
        if (dialog.open() == Window.OK ) {
            try {
                // On success the dialog closes; a LicenseException keeps it open and shows its
                // message in the error label.
                com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().obtainLicense(null, false);
                close();
            } catch (LicenseException e) {
                showLicenseError(e.getMessage());
            }
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        switch (buttonId) {
        case 11: // "Subscribe" button
            // The checkout opens in the live environment; super.buttonPressed then does nothing
            // more for id 11, since Dialog only handles the OK and cancel ids.
            MarketplaceClient.get().openCheckout(UmlLabPlugin.getDefaultDisplay(), "de.ixveza.umllab", CheckoutEnvironment.LIVE);
            break;
        }
        super.buttonPressed(buttonId);
    }
    
    protected void showLicenseError(String error) {
        if (errorLabel == null) {
            // in case this method was called before the dialog was initialized
            return;
        }
        // A null error clears the label, so callers can pass null to remove an earlier message;
        // any other text gets the fixed prefix, so "expired" becomes "The configured license
        // cannot be used: expired".
        if (error == null) {
            errorLabel.setText("");
        } else {
            errorLabel.setText(String.format("The configured license cannot be used: %s", error));
        }
    }

}
