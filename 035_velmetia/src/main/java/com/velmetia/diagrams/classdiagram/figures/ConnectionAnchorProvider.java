/*
 * Contract for figures that hand out connection anchors, either a fixed source and target anchor
 * or one picked for a given point.
 */
package com.velmetia.diagrams.classdiagram.figures;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

public interface ConnectionAnchorProvider extends IFigure {
	ConnectionAnchor getSourceConnectionAnchorAt(Point p);

	ConnectionAnchor getTargetConnectionAnchorAt(Point p);

	ConnectionAnchor getSourceConnectionAnchor();

	ConnectionAnchor getTargetConnectionAnchor();
}
