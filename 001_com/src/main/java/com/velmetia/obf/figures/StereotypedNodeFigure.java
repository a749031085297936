/*
 * Node figure base that creates its two stereotype label boxes lazily on first request and
 * requires subclasses to supply an icon.
 */
package com.velmetia.obf.figures;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

public abstract class StereotypedNodeFigure extends AbstractNodeFigure {

    private StereotypeLabelBox secondaryLabel;
    private StereotypeLabelBox primaryLabel;
    
    public StereotypedNodeFigure(final GraphicalEditPart owner) {
        super(owner);
    }
    
    protected abstract Image getIcon();
    
    public StereotypeLabelBox getSecondaryLabel() {
        // Both boxes are built single-line, so their refresh() returns at once; they rebuild only
        // through add, remove and preference changes.
        if (secondaryLabel == null)
            secondaryLabel = new StereotypeLabelBox(true);
        return secondaryLabel;
    }
    
    public StereotypeLabelBox getPrimaryLabel() {
        if (primaryLabel == null)
            primaryLabel = new StereotypeLabelBox(true);
        return primaryLabel;
    }
}
