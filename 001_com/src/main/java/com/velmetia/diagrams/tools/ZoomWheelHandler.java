/*
 * Handles wheel events by stepping zoom in for a positive count and out otherwise, then scrolling
 * the canvas. At maximum zoom, a scroll up returns at once, with no scrolling. The pointer
 * position is converted to viewport coordinates, and the canvas scrolls so that point sits half a
 * canvas away from the top-left corner, clamped at zero.
 */
package com.velmetia.diagrams.tools;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * 
 * Mouse wheel handler that zooms the viewer and scrolls towards the pointer.
 * 
 */
public class ZoomWheelHandler implements MouseWheelHandler {

	/**
	 * @see org.eclipse.gef.MouseWheelHandler#handleMouseWheel(org.eclipse.swt.widgets.Event,
	 *      org.eclipse.gef.EditPartViewer)
	 */
	public void handleMouseWheel(Event event, EditPartViewer viewer) {

		// The zoom manager is read as a viewer property keyed by its class name; if none is set,
		// zooming is skipped but scrolling still runs.
		ZoomManager zoomManager = (ZoomManager) viewer.getProperty(ZoomManager.class.toString());
		if (zoomManager != null) {
			if (event.count > 0) {
				if (zoomManager.getZoom() == zoomManager.getMaxZoom())
					return;
				zoomManager.zoomIn();
			} else
				zoomManager.zoomOut();
			// Clearing doit stops the control's default wheel handling once the zoom has been
			// applied.
			event.doit = false;
		}

		Point location = new Point(event.x, event.y);

		FigureCanvas canvas = ((FigureCanvas) viewer.getControl());
		Viewport viewport = canvas.getViewport();
		viewport.translateFromParent(location);

		Rectangle bounds = canvas.getBounds();
		int x = location.x - (bounds.width / 2);
		int y = location.y - (bounds.height / 2);
		// With the pointer at (500,300) in viewport coordinates and an 800x600 canvas, this
		// scrolls to (100,0), since -0 is clamped to 0.
		canvas.scrollTo((x < 0) ? 0 : x, (y < 0) ? 0 : y);

	}

}
