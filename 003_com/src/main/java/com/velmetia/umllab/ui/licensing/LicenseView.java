/*
 * Builds a licensing panel inside a PageBook and switches the book between that panel and a
 * caller-supplied control, depending on whether the shared license manager reports a valid
 * license. createPartControl must run first. It creates the book and the panel, gives each image a
 * text or colour fallback, adds a configure action and registers this view as a license listener.
 * setActiveControl and license callbacks both go through refreshLicenseState, which flips pages
 * only when the validity state changes. dispose unregisters the listener and releases the book and
 * any colour the view allocated.
 */
package com.velmetia.umllab.ui.licensing;

import com.velmetia.obf.exception.LicenseException;
import com.velmetia.licensing.LicenseCallback;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.model.License;
import com.velmetia.umllab.ui.UmlLabPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.PageBook;

public class LicenseView implements LicenseCallback {

    private Composite parent;
    private PageBook pageBook;
    private Composite contentComposite;
    private Color backgroundColor;
    private Image backgroundImage;

    private Image headlineImage;

    private Image errorImage;

    private Image configureImage;

    private boolean showHeadline;

    private boolean smallConfigureIcon;

    /**
     * Tri-state boolean: null (as default), otherwise it reflects the status at the last test.
     */
    private Boolean lastLicenseInvalid = null;

    private final LicenseManager licenseManager;

    /**
     * Constructor
     */
    public LicenseView() {
        // The default view shows no headline and uses the small configure icon.
        this(false, true);
    }

    /**
     * Constructor
     * 
     * @param showHeadline
     *            Defines whether the licensing dialog's headline is to be shown
     * @param smallConfigureIcon
     *            Defines whether the small configure icon should be used (else big)
     */
    public LicenseView(boolean showHeadline, boolean smallConfigureIcon) {
        // Kept for the suspension check in onLicenseChanged. The other methods fetch the manager
        // from com.velmetia.uml.messages.UmlLabPlugin again.
        licenseManager = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState();
        this.showHeadline = showHeadline;
        this.smallConfigureIcon = smallConfigureIcon;
    }

    /**
     * Must be called once before setActiveControl, refreshLicenseState or dispose, because those
     * use pageBook, which stays null until here. No page is selected here; refreshLicenseState
     * makes that choice.
     */
    public void createPartControl(Composite parent) {
        this.parent = parent;
        pageBook = new PageBook(parent, SWT.NONE);

        contentComposite = new Composite(pageBook, SWT.BORDER);
        contentComposite.setLayout(new GridLayout());
        contentComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

        backgroundImage = createImage("icons/license/license-background.png"); //$NON-NLS-1$
        if (backgroundImage != null) {
            contentComposite.setBackgroundImage(backgroundImage);
        } else {
            // Reached only when the background image failed to load. This Color is allocated by
            // the view, so dispose must release it, unlike the images.
            backgroundColor = new Color(pageBook.getDisplay(), 230, 230, 230);
            contentComposite.setBackground(backgroundColor);
        }

        Label headline;
        // The headline label exists only when requested. It shows the headline image, or plain
        // text if the image is missing.
        if (showHeadline) {
            headline = new Label(contentComposite, SWT.NONE);
            headline.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
            headlineImage = createImage("icons/license/license-headline.png");
            if (headlineImage != null) {
                headline.setImage(headlineImage);
            } else {
                headline.setText("License Required"); //$NON-NLS-1$
            }
        }

        // The error label is always added: the error image, or an explanatory sentence when the
        // image is unavailable.
        Label label = new Label(contentComposite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        errorImage = createImage("icons/license/license-error.png"); //$NON-NLS-1$
        if (errorImage != null) {
            label.setImage(errorImage);
        } else {
            label.setText("Please provide a valid license key to enable your UML Lab features."); //$NON-NLS-1$
        }

        String configureImageName = ""; //$NON-NLS-1$
        if (smallConfigureIcon == true) {
            configureImageName = "icons/license/license-configure-small.png"; //$NON-NLS-1$
        } else {
            configureImageName = "icons/license/license-configure.png"; //$NON-NLS-1$
        }
        configureImage = createImage(configureImageName);
        // With an image, the configure action is a clickable label; without one, a push button
        // with the same activation call is used instead, so either branch leaves the user a way to
        // configure the license.
        if (configureImage != null) {
            Label configureLabel = new Label(contentComposite, SWT.NONE);
            configureLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

            configureLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(MouseEvent e) {
                    // Only a release of button 1, the primary button, starts activation; other
                    // buttons do nothing.
                    if (e.button == 1) {
                        LicenseScope usagePolicy = null;
                        try {
                            com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().activateLicenseFull(true, usagePolicy, true, true);
                        } catch (LicenseException e1) {
                        }
                    }
                }
            });

            configureLabel.setImage(configureImage);
            configureLabel.setAlignment(SWT.LEFT);

            // System cursors belong to the display, so this cursor is not disposed in dispose.
            Cursor handCursor = parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
            if (handCursor != null) {
                configureLabel.setCursor(handCursor);
            }
        } else {
            final Button button = new Button(contentComposite, SWT.PUSH);
            button.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
            button.setText("Configure License"); //$NON-NLS-1$
            // the button stands in for the configure image and opens the licence configuration as it does
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    try {
                        com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().activateLicenseFull(true, null, true, true);
                    } catch (LicenseException e1) {
                    }
                }
            });
        }

        // Registers for license callbacks that arrive in onLicenseReceived; dispose removes the
        // registration.
        com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().addListener(this);
    }

    /**
     * Resolves the path inside this plugin bundle and gets the Image from the model manager. On
     * any exception it logs an error and returns null, and every caller above then falls back to
     * text, a button or a colour.
     */
    private static Image createImage(String packageRelativePath) {
        Image image = null;
        try {
            ImageDescriptor descriptor = UmlLabPlugin.imageDescriptorFromPlugin("com.velmetia.umllab.ui", packageRelativePath); //$NON-NLS-1$
            image = com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getModelManager().getImage(descriptor);
        } catch (Exception e) {
            StatusLog.getInstance().log(new Status(IStatus.ERROR, "com.velmetia.umllab.ui", "Unable to create image from file '" + packageRelativePath + "'", e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return image;
    }

    public void dispose() {
        com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().removeListener(this);

        // Disposing the book also disposes the panel and its labels and button, which are its SWT
        // children.
        pageBook.dispose();
        // Images are managed by the shared swt
        // resources.

        if (backgroundColor != null) {
            // Non-null only when the grey fallback was created; clearing it keeps a second dispose
            // from releasing it twice.
            backgroundColor.dispose();
            backgroundColor = null;
        }
    }

    public PageBook getPageBook() {
        return pageBook;
    }

    /**
     * Null until setActiveControl is called; read when a queued page switch runs.
     */
    Control activeControl = null;

    /**
     * Defines the desired active page
     * 
     * @param activeControl
     */
    public void setActiveControl(Control activeControl) {
        // The refresh shows the stored control only when the state becomes valid, including the
        // first check, while the state is still null.
        this.activeControl = activeControl;
        refreshLicenseState();
    }

    /**
     * Show the desired active control page.
     */
    private void showActiveControlPage() {
        // asyncExec queues the switch on the display's UI thread, so callers off that thread can
        // use it. activeControl is read when the runnable runs, not when it is queued.
        pageBook.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                pageBook.showPage(activeControl);
            }
        });
    }

    /**
     * Show the license page
     */
    private void showLicensePage() {
        pageBook.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                pageBook.showPage(contentComposite);
            }
        });
    }

    /**
     * Switches pages only on state changes. Example: the first valid check (state null) shows the
     * active control and sets false; further valid checks do nothing. A later failure logs once,
     * shows the license page and sets true, and further failures only relayout the panel.
     */
    public void refreshLicenseState() {
        try {
            // A normal return counts as a valid license; a LicenseException counts as invalid.
            com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().obtainLicenseChecked(null, false, true);
            if (lastLicenseInvalid == null || lastLicenseInvalid.booleanValue() == true) {
                showActiveControlPage();
                lastLicenseInvalid = false;
            }
        } catch (LicenseException e) {
            if (lastLicenseInvalid == null || lastLicenseInvalid.booleanValue() == false) {
                // Logged only on the change to invalid, so repeated failed checks do not flood the
                // log.
                StatusLog.getInstance().log(new Status(IStatus.ERROR, "com.velmetia.umllab.ui", "No valid license is available.", LicenseManager.encodeStackTrace(e))); //$NON-NLS-1$ //$NON-NLS-2$
                showLicensePage();
                lastLicenseInvalid = true;
            }
            // Runs on every failed check, even without a state change. The disposed check covers a
            // panel torn down before the queued runnable executes.
            pageBook.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!contentComposite.isDisposed()) {
                        contentComposite.layout(true);
                    }
                }
            });
        }
    }

    public void onLicenseReceived(License newLicense) {
        // While the manager is suspended, incoming licenses do not trigger a refresh.
        if (!licenseManager.isSuspended()) {
            refreshLicenseState();
        }
    }
}
