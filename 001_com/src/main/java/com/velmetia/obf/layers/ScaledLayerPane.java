/*
 * Scalable freeform pane that paints zoomed children through rotation-aware graphics, so rotation
 * still reaches the underlying graphics while scaled.
 */
package com.velmetia.obf.layers;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;

public class ScaledLayerPane extends ScalableFreeformLayeredPane {
    @Override
    protected void paintClientArea(Graphics graphics) {
        if (getChildren().isEmpty()) {
            return;
        }
        double scale = getScale();
        // At scale 1 the default painting is used and no wrapper is needed.
        if (scale == 1.0) {
            super.paintClientArea(graphics);
            return;
        }

        final RotationAwareGraphics scaledGraphics = new RotationAwareGraphics(graphics);
        // Clipping to the client area happens only when a border exists and is not opaque.
        boolean opaque = getBorder() == null || getBorder().isOpaque();
        if (!opaque) {
            scaledGraphics.clipRect(getBounds().getCropped(getInsets()));
        }
        scaledGraphics.scale(scale);

        scaledGraphics.pushState();
        paintChildren(scaledGraphics);
        scaledGraphics.dispose();
        graphics.restoreState();
    }

}
