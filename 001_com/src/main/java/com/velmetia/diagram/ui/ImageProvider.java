package com.velmetia.diagram.ui;

import org.eclipse.swt.graphics.Image;

/**
 * Looks up images by key.
 */
public interface ImageProvider
{

    /**
     * The registry-based implementation returns null for unknown keys.
     */
    Image getImage(String key);
}
