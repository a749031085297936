/*
 * Paint listener that draws a 2-pixel light grey rectangle just inside a message widget. The
 * colour is created through the resource manager on the first paint and reused after that.
 */
package com.velmetia.obf.licensing;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

class MessageBorderPainter implements PaintListener {

    private ResourceManager resourceManager;
    private Color borderColor;

    MessageBorderPainter(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public Color getBorderColor() {
        if (borderColor == null) {
            // The colour is allocated by the resource manager, which releases it when the manager
            // is disposed, not when the painter is.
            borderColor = resourceManager.createColor(new RGB(220, 220, 220));
        }
        return borderColor;
    }

    @Override
    public void paintControl(PaintEvent e) {
        final GC gc = e.gc;

        // draw border
        gc.setForeground(getBorderColor());
        gc.setLineWidth(2);
        final Point size = ((Control) e.widget).getSize();
        // For a 200x40 widget this draws from (1,1) with size 198x38, keeping the 2-pixel stroke
        // inside the bounds.
        gc.drawRectangle(1, 1, size.x - 2, size.y - 2);
    }
}
