/*
 * Figure base that paints its normal background and then the subclass content with antialiasing.
 * The content is clipped to a rectangle at the figure's location with the figure's preferred size.
 */
package com.velmetia.obf.figures;

import com.velmetia.diagram.locators.AngleCalculator;
import com.velmetia.logging.UmlLabLogger;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

public abstract class PaintedFigure extends Figure {

    private final AngleCalculator styleSource;

    public PaintedFigure(final AngleCalculator styleSource) {
        this.styleSource = styleSource;
    }

    public abstract double getAspectRatio();

    @Override
    protected void paintFigure(final Graphics graphics) {
        // The push/pop pair in finally restores the graphics state even when painting fails, so
        // clip and antialias changes do not carry over to later figures.
        graphics.pushState();
        try {
            graphics.setAntialias(SWT.ON);
            super.paintFigure(graphics);

            final Rectangle originalClipping = new Rectangle(getBounds().getLocation(), getPreferredSize(-1, -1));
            graphics.setClip(originalClipping);
            paintContent(graphics);
        } catch (final Exception e) {
            // Exceptions are logged and swallowed, so a failure in one figure does not stop the
            // rest of the diagram from painting.
            UmlLabLogger.getInstance().logUnexpected(e);
        } finally {
            graphics.popState();
        }

    }

    protected abstract void paintContent(Graphics graphics);

    protected AngleCalculator getStyleSource() {
        return styleSource;
    }
}
