/*
 * Holds one label's geometry, its axis-aligned bounds and a user object, and keeps geometry and
 * bounds consistent whichever of the two is set.
 */
package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Rectangle2;

public class LabelData implements LayoutElement {
    private LabelBox labelGeometry;
    private Rectangle2 labelBounds;
    private Object labelUserObject;

    public LabelData() {
    }

    public LabelBox getLabelGeometry() {
        return this.labelGeometry;
    }

    /**
     * LabelBox are recomputed from the geometry so both stay in step; a null geometry throws
     * NullPointerException here.
     */
    public void setLabelGeometry(LabelBox labelGeometry) {
        this.labelGeometry = labelGeometry;
        this.labelBounds = labelGeometry.getBoundingBox();
    }

    public Rectangle2 getLabelBounds() {
        return this.labelBounds;
    }

    /**
     * Setting bounds replaces the geometry with a new LabelBox built from the rectangle, so any
     * earlier geometry object is dropped rather than adjusted.
     */
    public void setLabelBounds(Rectangle2 labelBounds) {
        this.labelBounds = labelBounds;
        this.labelGeometry = new LabelBox(labelBounds);
    }

    public Object getUserObject() {
        return this.labelUserObject;
    }

    public void setUserObject(Object labelUserObject) {
        this.labelUserObject = labelUserObject;
    }
}
