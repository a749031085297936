/*
 * Shows a fixed-size modal prompt to accept license terms, with one link sentence holding three
 * anchors that each open a legal document. A click builds a Document2 with the document's bundled
 * resource path, temp file prefix and online address, and openDocument tries the bundled copy
 * before the online one. Accept marks the dialog accepted, notifies the optional LicenseDataFlag
 * and closes with OK; Cancel closes and does neither. Callers read isAccepted after open returns,
 * because the dialog blocks on open.
 */
package com.velmetia.licensing.dialogs;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import com.velmetia.obf.provider.LicenseDataFlag;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.uml.messages.UmlLabPlugin;
public class TermsDialog extends Dialog {

    /**
     * Optional; okPressed skips the notification when it is null.
     */
    private final LicenseDataFlag acceptListener;
    /**
     * Set only in okPressed, so it stays false after Cancel or after closing the window.
     */
    private boolean accepted = false;

    public TermsDialog(Shell parentShell, LicenseDataFlag acceptListener, LicenseProvider terms) {
        super(parentShell);
        this.acceptListener = acceptListener;
        setBlockOnOpen(true);
    }

    protected Control createDialogArea(Composite parent) {
        // empty label used as a placeholder above the main container
        final Label logoPlaceholder = new Label(parent, SWT.NONE);        
        // fillDefaults gives the placeholder grid data that fills its cell without grabbing space,
        // so it reserves a row above the container.
        GridDataFactory.fillDefaults().applyTo(logoPlaceholder);
        
        // create main container
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout containerLayout = createZeroMarginLayout(1);
        // A zero-margin grid, except for 10 pixels of padding at the sides.
        containerLayout.marginWidth = 10;
        container.setLayout(containerLayout);
        
        // create title
        final Composite titleContainer = new Composite(container, SWT.NONE);
        titleContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        titleContainer.setLayout(createZeroMarginLayout(2));
        
        Label titleLabel = new Label(titleContainer, SWT.NONE);
        
        // A bold variant of the label's current font is derived only to copy its font data; the
        // first entry is then set to height 10 and used to build the title font.
        FontData[] fontData = FontDescriptor.createFrom(titleLabel.getFont()).setStyle(SWT.BOLD).createFont(titleLabel.getDisplay()).getFontData();
        
        fontData[0].setHeight(10);
        titleLabel.setFont(new Font(parent.getDisplay(), fontData[0]));
        titleLabel.setText("Accept terms to continue");
        
        // create space between title and terms text
        createSpacer(container, 1);
        
        // create text
        final Composite buttonContainer = new Composite(container, SWT.NONE);        
        buttonContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        buttonContainer.setLayout(createZeroMarginLayout(1));
        
        final String umlLabTermsLabel = "UML Lab Terms";
        final String termsOfServiceLabel = "Terms of Service"; //$NON-NLS-1$
        final String privacyPolicyLabel = "Privacy Policy"; //$NON-NLS-1$
        Link termsContainer = new Link(buttonContainer, SWT.NONE);
        // The anchor texts come from the same constants the listener compares with e.text, which
        // SWT fills with the anchor text when no href is given, so renaming a label keeps the link
        // text and the listener in step.
        termsContainer.setText("To continue, please accept the <a>" + umlLabTermsLabel + "</a> including the Vendor <a>" + termsOfServiceLabel + "</a> and <a>" + privacyPolicyLabel + "</a>");
        termsContainer.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        termsContainer.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Each branch fills a Document2 with the online address, the temp file prefix
                    // and the bundle path, then opens it; any other text matches no branch and
                    // does nothing.
                    if (umlLabTermsLabel.equals(e.text)) {
                        Document2 doc = new Document2();
                        doc.setUrl("https://www.vendor.example/legal/eula.pdf");
                        doc.setFileName("UML_Lab_EULA");
                        doc.setResourcePath("de/ixveza/platform/marketplace/licensing/client/UMLLab_EULA.pdf");
                        openDocument(doc);
                    } else if (termsOfServiceLabel.equals(e.text)) {
                        Document2 doc = new Document2();
                        doc.setUrl("https://www.vendor.example/terms");
                        doc.setFileName("Vendor_Platform_Terms_of_Service");
                        doc.setResourcePath("de/ixveza/platform/marketplace/licensing/client/PlatformTerms.pdf");
                        openDocument(doc);
                    } else if (privacyPolicyLabel.equals(e.text)) {
                        Document2 doc = new Document2();
                        doc.setUrl("https://www.vendor.example/privacy");
                        doc.setFileName("Vendor_Privacy_Policy");
                        doc.setResourcePath("de/ixveza/platform/marketplace/licensing/client/PrivacyPolicy.pdf");
                        openDocument(doc);
                    }
                } catch (Exception ex) {
                }
            }
        });
        
        return container;
    }

    private void openDocument(Document2 doc) {
        // Stays true unless the bundle lacks the resource; an exception while copying or opening
        // the local copy also leaves it true, so the online copy is not tried and only a warning
        // is logged.
        boolean localFound = true;
        try {
            // try to load local version of docs
            URL documentURL = UmlLabPlugin.getInstance().getBundle().getResource(doc.getResourcePath());
            if (documentURL != null) {
                // The bundled PDF is copied to a temporary file so the external browser receives a
                // file URL; createTempFile needs a prefix of at least three characters, which each
                // file name used here has.
                File tmpFile = File.createTempFile(doc.getFileName(), ".pdf");
                try (InputStream inStream = documentURL.openStream()) {
                    // REPLACE_EXISTING is needed because createTempFile has already created an
                    // empty file at that path.
                    Files.copy(inStream, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(tmpFile.toPath().toUri().toURL());
            } else {
                // if we cannot load local version try online version
                localFound = false;
            }
        } catch (Exception e) {
            UmlLabPlugin.getInstance().getLog().warn("Cannot load license documents locally.", e);
        }
        
        // if no local documents were found open the online version
        if (!localFound) {
            try {
                // Reached only when the bundle has no such resource; a browser or URL failure here
                // is logged as an error.
                PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(URI.create(doc.getUrl()).toURL());
            } catch (PartInitException | MalformedURLException e) {
                UmlLabPlugin.getInstance().getLog().error("Cannot load license documents", e);
            }            
        }        
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("UML Lab");
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
            // Cancel is placed first, and neither button is created as the default button.
            createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
            createButton(parent, IDialogConstants.OK_ID, "Accept", false);
    }
    
    /**
     * Resizing is turned off, so the window keeps the 450 by 220 pixel size from getInitialSize.
     */
    protected boolean isResizable() {
        return false;
    }
    
    @Override
    protected Point getInitialSize() {
        return new Point(450, 220);
    }
    
    /**
     * Builds a grid without equal-width columns and with zero margins; callers override
     * marginWidth where they need padding.
     */
    private static GridLayout createZeroMarginLayout(int numColumns) {
        final GridLayout gl = new GridLayout(numColumns, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        return gl;
    }
    
    /**
     * Adds an empty label h pixels tall that fills the row's width; with h = 1 it inserts a
     * one-pixel gap.
     */
    private static void createSpacer(Composite parent, int h) {
        Label l = new Label(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.minimumWidth = 1;
        gd.minimumHeight = h;
        gd.heightHint = h;            
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.BEGINNING;
        gd.grabExcessHorizontalSpace = false;            
        l.setLayoutData(gd);
    }

    @Override
    protected void okPressed() {
        // The flag is set and the listener notified before super.okPressed closes the dialog with
        // the OK return code.
        accepted = true;
        if (acceptListener != null) {
            acceptListener.accept();
        }
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        // Only delegates to the base class, so accepted stays false.
        super.cancelPressed();
    }
    
    public boolean isAccepted() {
        return accepted;
    }
    
    /**
     * A plain holder for the three values one document link needs; a new one is created for each
     * click and read only by openDocument.
     */
    private class Document2 {
        
        private String fileName;
        private String resourcePath;
        private String url;
        
        public Document2() {
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getResourcePath() {
            return resourcePath;
        }

        public void setResourcePath(String resourcePath) {
            this.resourcePath = resourcePath;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
        
    }

}
