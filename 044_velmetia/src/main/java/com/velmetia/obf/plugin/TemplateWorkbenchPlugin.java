/*
 * UI plug-in activator that publishes the running instance through a static field and serves
 * images from the bundle's icons folder, caching each image in the plug-in's image registry under
 * its file name. getSharedInstance returns null before start and after stop.
 */
package com.velmetia.obf.plugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class TemplateWorkbenchPlugin extends AbstractUIPlugin {
    
    public static final String PLUGIN_ID = "com.velmetia.umllab.templateworkbench"; //$NON-NLS-1$

    private static TemplateWorkbenchPlugin instance;

    @Override
    public void start(BundleContext context) throws Exception {
        // With a null context the superclass start is skipped, but the instance is still
        // published.
        if (context != null)
            super.start(context);
        TemplateWorkbenchPlugin.instance = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        TemplateWorkbenchPlugin.instance = null;
        if (context != null)
            super.stop(context);
    }

    public Image getImage(String name) {
        Image image = this.getImageRegistry().get(name);
        if (image != null)
            return image;

        // try to find image in bundle
        try {
            // On a cache miss the name is resolved against the bundle root, so "Definition.png"
            // becomes the entry icons/Definition.png.
            ImageDescriptor imgDesc = ImageDescriptor.createFromURL(
                    new URL(this.getBundle().getEntry("/"), 
                            new StringBuilder("icons/").append(name)
                            .toString()));
            image = imgDesc.createImage();
            // Storing the image lets later calls return it straight from the registry, which then
            // holds it.
            this.getImageRegistry().put(name, image);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Cannot create image descriptor", e);
        }
        return image;
    }

    public static TemplateWorkbenchPlugin getSharedInstance() {
        return instance;
    }
}
