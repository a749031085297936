/*
 * Serves ImageProvider lookups straight from a JFace ImageRegistry; a key the registry lacks
 * yields null.
 */
package com.velmetia.diagram.ui;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Provides images from an {@link ImageRegistry}.
 */
public class ImageRegistryImageProvider implements ImageProvider
{

    private final ImageRegistry imageRegistry;

    public ImageRegistryImageProvider(ImageRegistry imageRegistry)
    {
        super();
        this.imageRegistry = imageRegistry;
    }

    @Override
    public Image getImage(String key)
    {
        return imageRegistry.get(key);
    }

}
