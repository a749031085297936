/*
 * A scrolling diagram figure with a 4-pixel margin whose canvas is a freeform layer inside a
 * scroll pane with a freeform viewport. The pane and canvas are built on the first call to
 * getCanvasLayer, and the scroll bar width reads from that pane.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.obf.basefigure.BaseScrollFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ScrollPane;

public class ScrollableDiagramFigure extends BaseScrollFigure {

    private ScrollPane scrollPane;
    private Figure canvasLayer;

    public ScrollableDiagramFigure() {
        setBorder(new MarginBorder(4));
    }

    /**
     * Returns 0 until getCanvasLayer has created the scroll pane.
     */
    public int getScrollBarWidth() {
        if (scrollPane != null) {
            return scrollPane.getVerticalScrollBar().getPreferredSize().width;
        } else {
            return 0;
        }
    }

    public Figure getCanvasLayer() {
        // The check is made on the inherited contentsFigure rather than on canvasLayer. If
        // contentsFigure is already set, no pane is built and scrollPane stays null.
        if (contentsFigure == null) {
            canvasLayer = new FreeformLayer();
            canvasLayer.setLayoutManager(new FreeformLayout());
            scrollPane = new ScrollPane();
            scrollPane.setViewport(new FreeformViewport());
            scrollPane.setContents(canvasLayer);
            canvasLayer.setBackgroundColor(ColorConstants.lightGray);
            // The figure is made opaque at the same moment the canvas is created.
            setOpaque(true);
            contentsFigure = canvasLayer;
        }
        return contentsFigure;
    }

    /**
     * Child bounds are relative to this figure, so moving it moves its children with it.
     */
    protected boolean useLocalCoordinates() {
        return true;
    }

}
