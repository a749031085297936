/*
 * Builds the body of the dialog shown when no usable license is available: a bold heading, two
 * wrapping link paragraphs and a two-line footer, all set in fonts from one shared resource
 * manager. createDialogArea creates that manager before handing off to the base dialog, and every
 * findOrCreateFont call depends on it already existing. The link listeners open a web page, start
 * sign-in or checkout, or jump to the activation page. The actions that move the user elsewhere
 * also close the dialog.
 */
package com.velmetia.licensing.dialogs;

import com.velmetia.obf.resources.PluginImages;
import com.velmetia.emf.util.HttpClientUtils;
import com.velmetia.obf.ui.SignInLauncher;
import com.velmetia.obf.workbench.UmlLabPlugin;
import com.velmetia.platform.marketplace.client.CheckoutEnvironment;
import com.velmetia.platform.marketplace.client.MarketplaceClient;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class NeedLicenseDialog extends AbstractLicenseDialog
{
    public NeedLicenseDialog(Shell shell)
    {
        super(shell);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        // Must run before the base class builds the area, because findOrCreateFont uses
        // resourceManager without a null check. The manager is bound to parent, so the fonts it
        // creates are disposed together with that control.
        getResourceManager(parent);
        return super.createDialogArea(parent);
    }

    @Override
    protected Image getHeaderImage()
    {
        return PluginImages.getPluginImage("com.velmetia.umllab.ui", "icons/image-needlicense.png"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected void createInfoArea(Composite parent)
    {
        // The one-column grid has zero margins and zero vertical spacing, so the heading and both
        // paragraphs stack flush. Vertical gaps come only from the verticalIndent set on each
        // child.
        Composite link = new Composite(parent, SWT.NONE);
        link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.horizontalSpacing = 3;
        gridLayout.marginHeight = 0;
        link.setLayout(gridLayout);

        Label heading = new Label(link, SWT.NONE);
        GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        layoutData.verticalIndent = 5;
        heading.setLayoutData(layoutData);
        heading.setFont(findOrCreateFont(headingFont));
        heading.setText("Want to continue working with UML Lab?"); //$NON-NLS-1$

        Link buyLink = new Link(link, SWT.WRAP);
        // Passing null resets the link to the system default background.
        buyLink.setBackground(null);
        layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        buyLink.setLayoutData(layoutData);
        // Setting the indent after setLayoutData still takes effect, because the control holds
        // this same GridData object and reads it at layout time.
        layoutData.verticalIndent = 15;
        buyLink.setFont(findOrCreateFont(bodyFont));
        buyLink.setText("<a>Subscribe</a> for a license to continue using UML Lab. If you've already subscribed for a license, <a>sign in</a> using your credentials or make sure you are signed in to the correct account."); //$NON-NLS-1$
        buyLink.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                // The anchors have no href, so SWT reports the anchor's visible text in
                // event.text, and the branches must match the words inside the <a> tags. This test
                // is case-sensitive; the Subscribe test ignores case.
                if ("sign in".equals(event.text)) //$NON-NLS-1$
                {
                    SignInLauncher.signIn(UmlLabPlugin.getDefaultDisplay());
                    // Closing after launching means the dialog does not stay open behind the
                    // sign-in or checkout flow.
                    close();
                }
                else if ("Subscribe".equalsIgnoreCase(event.text)) //$NON-NLS-1$
                {
                    MarketplaceClient.get().openCheckout(UmlLabPlugin.getDefaultDisplay(), "de.ixveza.umllab", CheckoutEnvironment.LIVE); //$NON-NLS-1$
                    close();
                }
            }
        });

        // The variable is reused for a second, independent paragraph, and the first link keeps its
        // own listener.
        buyLink = new Link(link, SWT.WRAP);
        buyLink.setBackground(null);
        buyLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        buyLink.setFont(findOrCreateFont(bodyFont));
        buyLink.setText("Don't forget: Our <a>Academic Program</a> offers free licenses to academic organizations and students. To activate your academic version enter your academic license key in the <a>preferences</a>."); //$NON-NLS-1$
        buyLink.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                if ("Academic Program".equals(event.text)) //$NON-NLS-1$
                {
                    // Opens the page in the system's default handler and leaves the dialog open,
                    // unlike the preferences branch, which closes it.
                    Program.launch(HttpClientUtils.appendOriginToString("https://www.modeling-tool.example/academic-program")); //$NON-NLS-1$
                }
                else if ("preferences".equals(event.text)) //$NON-NLS-1$
                {
                    openActivationPage();
                    close();
                }
            }
        });
    }

    private LocalResourceManager resourceManager;

    /**
     * Returns the font already registered for this descriptor if find reports one, and otherwise
     * asks the manager to create it. Requires getResourceManager to have run first.
     */
    private Font findOrCreateFont(FontDescriptor fontDescriptor)
    {
        Object fontOrDescriptor = resourceManager.find(fontDescriptor);
        if (fontOrDescriptor instanceof Font)
        {
            return (Font)fontOrDescriptor;
        }
        return resourceManager.createFont(fontDescriptor);
    }

    @Override
    protected void createFooterArea(Composite parent)
    {
        // footer
        Link footerText = new Link(parent, 0);
        footerText.setFont(findOrCreateFont(bodyFont));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        gd.verticalIndent = 15;
        footerText.setLayoutData(gd);
        footerText.setText("If you are experiencing problems with your UML Lab license, please contact us."); //$NON-NLS-1$

        // The first footer line has no anchors and so no listener; only this second line reacts to
        // selection.
        footerText = new Link(parent, 0);
        footerText.setFont(findOrCreateFont(bodyFont));
        footerText.setText("Your <a>feedback</a> is appreciated and helps us to keep improving our products."); //$NON-NLS-1$
        footerText.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                if ("feedback".equals(event.text)) //$NON-NLS-1$
                {
                    Program.launch(HttpClientUtils.appendOriginToString("https://modeling-tool.example")); //$NON-NLS-1$
                }
            }
        });
    }

    /**
     * The body and heading fonts share family and size and differ only in weight, so headings
     * stand out by boldness alone.
     */
    protected static final FontDescriptor bodyFont = FontDescriptor.createFrom("Arial", 9, SWT.NORMAL); //$NON-NLS-1$

    protected static final FontDescriptor headingFont = FontDescriptor.createFrom("Arial", 9, SWT.BOLD); //$NON-NLS-1$

    /**
     * Creates the manager lazily on the first call and returns the same instance afterwards. The
     * control passed on later calls is ignored.
     */
    public LocalResourceManager getResourceManager(Control control)
    {
        if (resourceManager == null)
        {
            resourceManager = new LocalResourceManager(JFaceResources.getResources(), control);
        }
        return resourceManager;
    }
}
