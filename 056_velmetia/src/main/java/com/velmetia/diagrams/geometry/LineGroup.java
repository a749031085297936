/*
 * Exposes a list of lines together with a draw2d rectangle.
 */
package com.velmetia.diagrams.geometry;

import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;

public interface LineGroup {

	public List<? extends Line> getLines();

	public Rectangle getBounds();

}
