package com.velmetia.diagrams.plugin;

import com.velmetia.obf.contributions.ContributionRegistry;
import com.velmetia.obf.images.DiagramImageRegistry;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.emf.util.ExtensionLoader;
import com.velmetia.obf.wizard.WizardFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.edit.provider.ComposedImage;
import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.uml2.uml.edit.UMLEditPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class DiagramPlugin
        extends AbstractUIPlugin {

    /**
     * The plugin ID.
     */
    public static final String PLUGIN_ID = "com.velmetia.diagrams.classdiagram.gef"; //$NON-NLS-1$

    /**
     * Derived from PLUGIN_ID, giving
     * "com.velmetia.diagrams.classdiagram.gef.newWizardConfigurator".
     */
    private static final String NEW_WIZARD_CONFIGURATOR_ID =
            PLUGIN_ID + ".newWizardConfigurator"; //$NON-NLS-1$

    /** The shared instance. */
    private static DiagramPlugin instance;

    /** the icon registry */
    private ImageColorRegistry registry;

    /** the font registry */
    private FontRegistry fontRegistry;

    /** the new wizard configurator instance */
    private WizardFactory wizardConfigurator;

    /** contributions */
    private ContributionRegistry contributions;

    /**
     * The constructor.
     */
    public DiagramPlugin() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext context)
            throws Exception {
        super.start(context);
        // Set only after super.start completes, so getInstance returns null before start and after
        // stop.
        instance = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(BundleContext context)
            throws Exception {
        instance = null;
        // Clearing the configurator makes a restarted plugin look up the extension again instead
        // of reusing the old instance.
        wizardConfigurator = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     * 
     * @return the shared instance
     */
    public static DiagramPlugin getInstance() {
        return instance;
    }

    /**
     * Returns the contribution registry and initializes it if necessary.
     * 
     * @return the contribution registry
     */
    public ContributionRegistry getContributions() {
        // Created on first call; stop does not clear it.
        if (contributions == null) {
            contributions = new ContributionRegistry();
        }
        return contributions;
    }

    /**
     * Returns the image from the registry with the given key. This is simply a
     * convenience method that returns the image from the registry and encapsulates
     * the path to the icons.
     * 
     * @param key
     *            the key under which the requested image can be found
     * @return the image matching the given key
     */
    public Image getImage(String key) {
        // Loaded images are cached under their key, so each icon file is read once and later calls
        // return the same Image.
        Image image = getImageRegistry().get(key);
        if (image != null) {
            return image;
        }
        try {
            // The key is a path relative to the bundle's icons folder, e.g. key "class.gif"
            // resolves to "/icons/class.gif" at the bundle root.
            image =
                    ImageDescriptor.createFromURL(
                            new URL(getBundle().getEntry("/"), "icons/" + key)) //$NON-NLS-1$ //$NON-NLS-2$
                            .createImage();
            getImageRegistry().put(key, image);
            return image;
        }
        catch (MalformedURLException e) {
            // A malformed URL surfaces as an unchecked exception rather than a missing image.
            throw new RuntimeException("Cannot create image descriptor", e); //$NON-NLS-1$
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ImageRegistry createImageRegistry() {
        DiagramImageRegistry imageRegistry = null;
        Display display = null;
        // The workbench display, when the workbench is running, takes precedence over the current
        // thread's display.
        if (Display.getCurrent() != null) {
            display = Display.getCurrent();
        }
        if (PlatformUI.isWorkbenchRunning()) {
            display = PlatformUI.getWorkbench().getDisplay();
        }

        if (display != null) {
            imageRegistry = new DiagramImageRegistry(this, "icons/", display); //$NON-NLS-1$
        }

        // With neither display available no registry can be built, and creation fails with an
        // SWTError instead of returning null.
        if (imageRegistry != null) {
            imageRegistry
                    .registerProvider("org.eclipse.jdt.ui.", new DiagramImageRegistry.ImageDescriptorProvider() { //$NON-NLS-1$
                        public ImageDescriptor getImageDescriptor(String imageName) {
                            return JavaUI.getSharedImages()
                                    .getImageDescriptor(imageName);
                        }
                    });

            // "full/" keys name one or more UML edit plugin images separated by commas; one name
            // gives that image alone, several are stacked into a ComposedImage in the given order.
            imageRegistry.registerProvider("full/", new DiagramImageRegistry.ImageDescriptorProvider() { //$NON-NLS-1$
                        public ImageDescriptor getImageDescriptor(String imageName) {
                            List<Object> list = new ArrayList<Object>();

                            ResourceLocator resourceLocator = UMLEditPlugin.INSTANCE;

                            StringTokenizer tokenizer =
                                    new StringTokenizer(imageName, ",");

                            while (tokenizer.hasMoreTokens()) {
                                Object file = resourceLocator.getImage(tokenizer.nextToken());
                                list.add(file);
                            }

                            ImageDescriptor result = null;
                            if (list.size() == 1) {
                                result =
                                        ExtendedImageRegistry.getInstance()
                                                .getImageDescriptor(list.get(0));
                            }
                            else {
                                ComposedImage composedImage = new ComposedImage(list);
                                result =
                                        ExtendedImageRegistry.getInstance()
                                                .getImageDescriptor(composedImage);
                            }
                            return result;
                        }
                    });

            // "productDesign/" keys read "base,overlay,..." relative to icons/. Overlays fill the
            // DecorationOverlayIcon quadrant slots in token order, e.g. "a.gif,b.gif,c.gif" puts
            // b.gif top-left and c.gif top-right over a.gif.
            imageRegistry.registerProvider("productDesign/", new DiagramImageRegistry.ImageDescriptorProvider() { //$NON-NLS-1$
                        public ImageDescriptor getImageDescriptor(String imageName) {
                            StringTokenizer tokenizer =
                                    new StringTokenizer(imageName, ",");

                            // One slot per token except the first, which is the base image.
                            ImageDescriptor[] overlays =
                                    new ImageDescriptor[tokenizer.countTokens() - 1];
                            String imagePath = "icons/" + tokenizer.nextToken();

                            ImageDescriptor base =
                                    imageDescriptorFromPlugin(PLUGIN_ID, imagePath);
                            int i = 0;

                            for (; tokenizer.hasMoreTokens(); i++) {
                                overlays[i] =
                                        imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                + tokenizer.nextToken());
                            }

                            // A missing base image is logged and yields null; missing overlays are
                            // not checked here.
                            if (base == null) {
                                UmlLabLogger.getInstance()
                                        .log("Did not find image: " + imagePath, null);
                                return null;
                            }
                            else {
                                Image baseI = base.createImage();
                                return new DecorationOverlayIcon(baseI, overlays);
                            }
                        }

                    });
        }
        else {
            throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
        }

        return imageRegistry;
    }

    /**
     * Returns the registry and initializes it if necessary.
     * 
     * @return the registry
     */
    public ImageColorRegistry getRegistry() {
        // Created on first call; initRegistry currently adds nothing.
        if (registry == null) {
            registry = new ImageColorRegistry();
            initRegistry();
        }
        return registry;
    }

    /**
     * Initializes the registry instance; currently nothing to do.
     */
    private void initRegistry() {
    }

    /**
     * Returns the font registry and initializes it if necessary.
     * 
     * @return the font registry
     */
    public FontRegistry getFontRegistry() {
        if (fontRegistry == null) {
            // Uses the workbench display, so the workbench must be running on first call.
            fontRegistry = new FontRegistry(getWorkbench().getDisplay());
            initFontRegistry();
        }
        return fontRegistry;
    }

    /**
     * Initializes the font registry instance; currently nothing to do.
     */
    private void initFontRegistry() {
    }

    /**
     * Returns the new wizard configurator, looking for an extension contribution,
     * and returning a default implementation if none is found.
     * 
     * @return returns the new wizard configurator
     */
    public WizardFactory getNewWizardConfigurator() {
        // Looked up once from the extension point, with the default WizardFactory as fallback, so
        // this never returns null.
        if (wizardConfigurator == null) {
            wizardConfigurator =
                    ExtensionLoader.loadExtension(
                            NEW_WIZARD_CONFIGURATOR_ID, WizardFactory.class);
            if (wizardConfigurator == null) {
                wizardConfigurator = new WizardFactory();
            }
        }
        return wizardConfigurator;
    }

}
