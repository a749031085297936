/*
 * Paints children through a RotatableScaledGraphics whenever the scale is not 1.0, so zoomed
 * layers can still rotate; at exactly 1.0 the inherited painting runs.
 */
package com.velmetia.diagrams.layers;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;

public class ScaledLayeredPane extends ScalableFreeformLayeredPane
{
	@Override
	protected void paintClientArea(Graphics graphics) {
		// An empty pane skips painting entirely.
		if (getChildren().isEmpty())
			return;
		double scale = getScale();
		if (scale == 1.0) {
			super.paintClientArea(graphics);
		} else {
			RotatableScaledGraphics g = new RotatableScaledGraphics(
					graphics);
			if (getBorder() != null && !getBorder().isOpaque())
				g.clipRect(getBounds().getCropped(getInsets()));
			g.scale(scale);
			g.pushState();
			paintChildren(g);
			g.dispose();
			graphics.restoreState();
		}
	}
}
