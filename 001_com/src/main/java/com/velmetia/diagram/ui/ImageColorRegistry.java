/*
 * Extends the JFace color registry with lookup of colors by their components, using "r,g,b"
 * strings as registry keys. It also keeps two caches of generated images: solid color swatches
 * keyed by size and color, and light gray crossed boxes keyed by size. Colors and images are
 * created on first request and reused afterwards. clearCaches disposes every cached image along
 * with the registry's own cleanup, so the registry owns these images.
 */
package com.velmetia.diagram.ui;

import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ImageColorRegistry extends ColorRegistry {
    /**
     * Keyed by java.awt.Dimension, whose equals compares width and height, so separately created
     * but equal sizes share one image.
     */
    private Map<Dimension, Image> crossImages = new LinkedHashMap<Dimension, Image>();
    private Map<ImageKey, Image> keyedImages = new LinkedHashMap<ImageKey, Image>();

    public void cacheRgb(RGB color) {
        if (color != null) {
            put(rgbKey(color), color);
        }

    }

    public Color parseColor(String clrName) {
        Color res = null;
        // Accepts only three groups of one to three digits separated by commas, with no spaces.
        // For example, "12,200,7" gives r=12, g=200 and b=7, while null or any other text returns
        // null.
        if (clrName != null && Pattern.matches("\\d{1,3},\\d{1,3},\\d{1,3}", clrName)) {
            int r = Integer.parseInt(clrName.substring(0, clrName.indexOf(",")));
            int g = Integer.parseInt(clrName.substring(clrName.indexOf(",") + 1, clrName.lastIndexOf(",")));
            int b = Integer.parseInt(clrName.substring(clrName.lastIndexOf(",") + 1));
            res = this.getColorRgb(r, g, b);
        }

        return res;
    }

    public Color getColor(RGB rgb) {
        return this.getColorRgb(rgb.red, rgb.green, rgb.blue);
    }

    /**
     * The "r,g,b" key is looked up first, and the RGB is registered only on a miss, so each
     * distinct triple gets one Color that is reused on later calls.
     */
    public Color getColorRgb(int r, int g, int b) {
        String key = componentKey(r, g, b);
        Color res = super.get(key);
        if (res == null) {
            this.put(key, new RGB(r, g, b));
            res = super.get(key);
        }

        return res;
    }

    @Override
    protected void clearCaches() {
        // The maps are emptied after disposal so that a later request draws a new image instead of
        // returning a disposed one.
        super.clearCaches();

        for (Image img : this.crossImages.values()) {
            img.dispose();
        }

        this.crossImages.clear();

        for (Image img : this.keyedImages.values()) {
            img.dispose();
        }

        this.keyedImages.clear();
    }

    public String rgbKey(RGB rgb) {
        // A null RGB maps to the literal key "null" instead of failing.
        return rgb != null ? componentKey(rgb.red, rgb.green, rgb.blue) : "null";
    }

    public String componentKey(int r, int g, int b) {
        // Produces keys such as "0,128,255", the same form that parseColor accepts.
        return new StringBuilder(String.valueOf(r)).append(",").append(g).append(",").append(b).toString();
    }

    public Image getKeyedImage(Display display, ImageKey key) {
        // Keys compare by size and RGB value, so equal keys built separately share one swatch
        // image.
        Image image = this.keyedImages.get(key);
        if (image == null) {
            Dimension size = key.getSize();
            image = new Image(display, size.width, size.height);

            GC gc = new GC(image);
            // The fill color is taken from this registry's cache. The GC is disposed right after
            // drawing, but the image itself is kept in the map.
            gc.setBackground(this.getColor(key.getRgb()));
            gc.fillRectangle(0, 0, size.width, size.height);
            gc.dispose();
            this.keyedImages.put(key, image);
        }

        return image;
    }

    public Image getCrossImage(Dimension size, Display display) {
        Image image = this.crossImages.get(size);
        if (image == null) {
            image = new Image(display, size.width, size.height);
            GC gc = new GC(image);
            // Draws a light gray box with two black diagonals from corner to corner.
            gc.setBackground(ColorConstants.lightGray);
            gc.fillRectangle(0, 0, size.width, size.height);
            gc.setForeground(ColorConstants.black);
            gc.drawLine(0, 0, size.width, size.height);
            gc.drawLine(size.width, 0, 0, size.height);
            gc.dispose();
            this.crossImages.put(size, image);
        }

        return image;
    }
}
