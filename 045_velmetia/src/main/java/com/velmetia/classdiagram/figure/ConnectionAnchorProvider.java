/*
 * Figure contract that supplies source and target connection anchors, either chosen for a given
 * point or returned as defaults.
 */
package com.velmetia.classdiagram.figure;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

public interface ConnectionAnchorProvider extends IFigure {

	public ConnectionAnchor getSourceAnchorAt(Point p);

	public ConnectionAnchor getTargetAnchorAt(Point p);

	public ConnectionAnchor getSourceAnchor();

	public ConnectionAnchor getTargetAnchor();

}
