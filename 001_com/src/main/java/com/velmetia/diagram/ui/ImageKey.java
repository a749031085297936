/*
 * Immutable pair of a size and an RGB, used as a map key for cached images. hashCode and equals
 * both compare the two fields by value, and treat two null fields as equal.
 */
package com.velmetia.diagram.ui;

import java.awt.Dimension;

import org.eclipse.swt.graphics.RGB;

public class ImageKey {
    private final Dimension size;

    private final RGB rgb;

    public ImageKey(Dimension dim, RGB rgb) {
        this.size = dim;
        this.rgb = rgb;
    }

    @Override
    public int hashCode() {
        // Standard combination with a multiplier of 31. A null field contributes 0.
        int prime = 31;
        int result = 1;
        result = prime * result + ((size == null) ? 0 : size.hashCode());
        result = prime * result + ((rgb == null) ? 0 : rgb.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals an ImageKey.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImageKey other = (ImageKey) obj;
        if (size == null) {
            if (other.size != null) {
                return false;
            }
        } else if (!size.equals(other.size)) {
            return false;
        }
        if (rgb == null) {
            if (other.getRgb() != null) {
                return false;
            }
        } else if (!rgb.equals(other.getRgb())) {
            return false;
        }
        return true;
    }

    public Dimension getSize() {
        return size;
    }

    public RGB getRgb() {
        return rgb;
    }
}
