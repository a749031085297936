package com.velmetia.obf.tools;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Mouse Wheel Handler that allows the wheel scroller to zoom in and out and
 * then scrolls the viewport towards the mouse position.
 *
 * @see org.eclipse.gef.MouseWheelHandler
 */
public class ZoomWheelHandler
        implements
        MouseWheelHandler
{
    @Override
    public void handleMouseWheel(Event event, EditPartViewer viewer)
    {
        // The ZoomManager is looked up as a viewer property keyed by the class-name string.
        // Without one, no zoom happens, but the scroll below still runs.
        ZoomManager zoomMgr = (ZoomManager)viewer.getProperty(ZoomManager.class.toString());

        if (zoomMgr != null)
        {
            if (event.count > 0)
            {
                if (zoomMgr.getZoom() == zoomMgr.getMaxZoom())
                {
                    // At maximum zoom, a wheel-up event is left to default handling and no
                    // scrolling happens.
                    return;
                }
                zoomMgr.zoomIn();
            }
            else
                zoomMgr.zoomOut();

            // Consuming the event stops the canvas from also scrolling by the wheel amount.
            event.doit = false;
        }

        Point p = new Point(event.x, event.y);
        FigureCanvas canvas = (FigureCanvas)viewer.getControl();
        canvas.getViewport().translateFromParent(p);
        Rectangle r = canvas.getBounds();

        // Scrolls so the mouse point lands at the canvas centre, clamped at zero. For example,
        // point (900,500) in an 800x600 canvas gives scroll (500,200), while point (300,200) gives
        // (0,0).
        int h = p.x - r.width / 2;
        if (h < 0)
            h = 0;
        int v = p.y - r.height / 2;
        if (v < 0)
            v = 0;
        canvas.scrollTo(h, v);
    }
}
