/*
 * Navigates between edit parts whose parent's model is a Classifier2. From a point and a compass
 * direction, findNext measures each selectable candidate along that one axis, using the candidate
 * edge that faces the point. It returns the nearest candidate strictly ahead, or null if there is
 * none.
 */
package com.velmetia.obf.diagram;

import com.velmetia.obf.figures.OverlayFigure;
import com.velmetia.diagram.ui.NavigationStrategyRegistry;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public class NearestPartFinder extends NavigationStrategyRegistry.AbstractNavigationStrategy
{
	public boolean accepts(GraphicalEditPart part)
	{
		EditPart parent = part.getParent();
		return parent.getModel() instanceof Classifier2;
	}

	// Finds the closest selectable part lying in the given compass direction from the point.
	public GraphicalEditPart findNext(List<? extends EditPart> keys, Point point, int compassDir, EditPart start)
	{
		GraphicalEditPart child;
		GraphicalEditPart bestChild = null;
		Point loc;
		int bestDistance = Integer.MAX_VALUE;
		int distance;
		for (int i = 0; i < keys.size(); i++)
		{
			child = (GraphicalEditPart) keys.get(i);
			if (child == start || !child.isSelectable())
			{
				continue;
			}
			IFigure figure = child.getFigure();
			// With isOpposite false, moving NORTH takes the candidate's bottom edge, the side
			// facing the point. The bounds are local, hence the translation to absolute
			// coordinates.
			loc = getAnchorPoint(figure, compassDir, false);
			figure.translateToAbsolute(loc);
			switch (compassDir)
			{
				case PositionConstants.NORTH:
				case PositionConstants.SOUTH:
					// Copying point's other coordinate leaves only the movement axis, so the
					// direction test and the distance ignore any sideways offset. Example: going
					// NORTH from (100,200) to a bottom edge at (40,150), loc becomes (100,150),
					// the position is NORTH and the distance is 50.
					loc.x = point.x;
					break;
				case PositionConstants.EAST:
				case PositionConstants.WEST:
					loc.y = point.y;
					break;
			}

			// If we are now in the wrong direction, continue.
			if (point.getPosition(loc) != compassDir)
				continue;
			distance = loc.getDistanceOrthogonal(point);
			// A part whose facing edge lies on the point's own line is skipped rather than chosen.
			if (distance == 0)
				continue;
			// The strict comparison keeps the earliest part in keys when distances tie.
			if (distance < bestDistance)
			{
				bestDistance = distance;
				bestChild = child;
			}
		}
		return bestChild;
	}

	public Point getAnchorPoint(IFigure fig, int side, boolean isOpposite)
	{
		if (fig instanceof OverlayFigure)
		{
			fig = ((OverlayFigure)fig).getContentFigure();
		}
		
		switch (side)
		{
			case PositionConstants.NORTH:
				return isOpposite ? fig.getBounds().getTop() : fig.getBounds().getBottom();
			case PositionConstants.SOUTH:
				return isOpposite ? fig.getBounds().getBottom() : fig.getBounds().getTop();
			case PositionConstants.WEST:
				return isOpposite ? fig.getBounds().getLeft() : fig.getBounds().getRight();
			case PositionConstants.EAST:
				return isOpposite ? fig.getBounds().getRight() : fig.getBounds().getLeft();
			default:
				throw new IllegalArgumentException("direction must be one of NORTH, EAST, SOUTH or WEST");
		}
	}
}
