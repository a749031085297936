/*
 * A rounded rectangle that keeps a reference to the figure passed in, and paints its client area
 * exactly as the superclass does.
 */
package com.velmetia.classdiagram.figure;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;

public class RoundedContainerFigure extends RoundedRectangle {

    private final IFigure ownerFigure;

    public RoundedContainerFigure(IFigure owner) {
        ownerFigure = owner;
    }

    @Override
    protected void paintClientArea(Graphics graphics) {
        super.paintClientArea(graphics);
    }
}
