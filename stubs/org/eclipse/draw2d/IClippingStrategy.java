package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Stand-in for Draw2D's IClippingStrategy (added to Draw2D after the 3.2 jar the build uses): gives
 * the clip rectangles in which a child figure is painted.
 */
public interface IClippingStrategy {

	Rectangle[] getClip(IFigure childFigure);
}
