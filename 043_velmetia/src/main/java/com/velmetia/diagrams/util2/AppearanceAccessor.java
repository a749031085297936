/*
 * Static helpers that read and write five properties of a VisualStyle, each by direct delegation
 * with no state of their own. The pairs are: addPaint and getPaint for line colour, setPaint and
 * getOutline for fill colour, setOutline and getShadow for font colour, setLineStyle and
 * getLineStyle for arrow style, and setFont and getFont for arrow pattern.
 */
package com.velmetia.diagrams.util2;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Sized;

/**
 * Access routines to the appearance of annotations.
 */
public class AppearanceAccessor extends ElementDeleter {
    protected AppearanceAccessor() {
    }

    /**
     * Writes the line colour, which is the property getPaint reads back.
     */
    public static void addPaint(VisualStyle d, Color c) {
        d.setLineColor(c);
    }

    public static Color getPaint(VisualStyle d) {
        return d.getLineColor();
    }

    public static void setPaint(VisualStyle d, Color c) {
        d.setFillColor(c);
    }

    public static Color getOutline(VisualStyle d) {
        return d.getFillColor();
    }

    public static void setOutline(VisualStyle d, Color c) {
        d.setFontColor(c);
    }

    public static Color getShadow(VisualStyle d) {
        return d.getFontColor();
    }

    public static void setLineStyle(VisualStyle d, Located l) {
        d.setArrowStyle(l);
    }

    public static Located getLineStyle(VisualStyle d) {
        return d.getArrowStyle();
    }

    public static void setFont(VisualStyle d, Sized f) {
        d.setArrowPattern(f);
    }

    public static Sized getFont(VisualStyle d) {
        return d.getArrowPattern();
    }
}
