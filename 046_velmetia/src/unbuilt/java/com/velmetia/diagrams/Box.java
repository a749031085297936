/*
 * A laid-out element with position, offset, padding and margin points, a list of Bounds, and a
 * settable Graph reference.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

import com.velmetia.diagrams.util.Point;

public interface Box extends Element2
{
	EList<Bounds> getBounds();
	Point getPosition();
	void setPosition(Point value);
	Point getOffset();
	void setOffset(Point value);
	Point getPadding();
	void setPadding(Point value);
	Point getMargin();
	void setMargin(Point value);
	Graph getGraph();
	void setGraph(Graph value);
	@Override
	boolean isValid();
}
