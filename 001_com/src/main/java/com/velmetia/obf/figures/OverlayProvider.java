package com.velmetia.obf.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

/**
 * A figure that holds a content figure and a layer of overlay figures.
 */
public interface OverlayProvider extends HandleBounds
{

	IFigure getContentFigure();
	
	/**
	 * Bounds covering the content and all overlays, possibly cached.
	 */
	Rectangle getCachedBounds();
	
	IFigure getOverlayLayer(); 	
	/**
	 * The Locator positions the figure within the overlay layer.
	 */
	void addOverlay(IFigure figure, Locator layout);
	void removeOverlay(IFigure figure);	
	boolean containsOverlay(IFigure figure);
	
}
