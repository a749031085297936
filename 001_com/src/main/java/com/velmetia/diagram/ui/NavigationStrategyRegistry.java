/*
 * Chooses how arrow-key navigation picks the next edit part. findStrategy returns the first added
 * strategy whose accepts approves the selection, else a shared nearest-sibling strategy that
 * accepts everything. The registry is a lazily created singleton, so added strategies affect every
 * caller.
 */
package com.velmetia.diagram.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.figures.OverlayFigure;

public class NavigationStrategyRegistry
{

    /**
     * The caller converts the current selection's anchor to absolute coordinates before passing it
     * to findNext.
     */
    public static interface NavigationStrategy
    {

        boolean accepts(GraphicalEditPart currentSelection);

        /**
         * @return <code>null</code> if no part match the conditions
         */
        GraphicalEditPart findNext(List<? extends EditPart> candidates, Point actualPosition, int direction, EditPart currentSelection);

        /**
         * @param isPrimary
         *            true for the currently selected figure, false for candidate figures
         */
        Point getAnchorPoint(IFigure figure, int direction, boolean isPrimary);
    }

    public static abstract class AbstractNavigationStrategy implements NavigationStrategy
    {

        public abstract boolean accepts(GraphicalEditPart part);

        public abstract GraphicalEditPart findNext(List<? extends EditPart> candidates, Point actualPosition, int direction, EditPart currentSelection);

        /**
         * Overlay figures are unwrapped to their content first. A figure inside an
         * AbstractNodeFigure is anchored at its left edge's midpoint, and any other at its centre.
         * Direction and isPrimary do not change the result.
         */
        public Point getAnchorPoint(IFigure figure, int direction, boolean isPrimary)
        {
            IFigure realFigure = figure;
            if (realFigure instanceof OverlayFigure)
            {
                realFigure = ((OverlayFigure) realFigure).getContentFigure();
            }
            IFigure parent = realFigure.getParent();
            if (parent instanceof AbstractNodeFigure)
            {
                return realFigure.getBounds().getLeft();
            }
            else
            {
                Rectangle bounds = realFigure.getBounds();
                return bounds.getCenter();
            }
        }

    }

    private static class NearestSiblingStrategy extends AbstractNavigationStrategy
    {

        public boolean accepts(GraphicalEditPart part)
        {
            return true;
        }

        
        /**
         * Picks the selectable candidate, other than the current selection, that lies in the
         * requested direction with the smallest |dx| + |dy|. Example: from (100,100), an anchor at
         * (160,120) scores 80. A score of 0 is skipped, and ties keep the earlier candidate.
         */
        public GraphicalEditPart findNext(List<? extends EditPart> candidates, Point actualPosition, int direction, EditPart currentSelection)
        {
            int distOrthogonal = Integer.MAX_VALUE;
            GraphicalEditPart next = null;

            for (GraphicalEditPart editPart : (List<GraphicalEditPart>) (List) candidates)
            {
                if (editPart != currentSelection && editPart.isSelectable())
                {
                    IFigure targetFigure = editPart.getFigure();
                    Point targetPoint = getAnchorPoint(targetFigure, direction, false);
                    targetFigure.translateToAbsolute(targetPoint);

                    // Only candidates whose anchor lies on the compass side matching direction
                    // qualify.
                    if (actualPosition.getPosition(targetPoint) == direction)
                    {
                        int dist = targetPoint.getDistanceOrthogonal(actualPosition);
                        if (dist != 0 && dist < distOrthogonal)
                        {
                            distOrthogonal = dist;
                            next = editPart;
                        }
                    }
                }

            }
            System.out.println("Sibling: " + next);
            return next;
        }
    }

    private static final NavigationStrategy DEFAULT_STRATEGY = new NearestSiblingStrategy();

    private List<NavigationStrategy> navigationStrategies = new ArrayList<NavigationStrategyRegistry.NavigationStrategy>();

    private static NavigationStrategyRegistry INSTANCE = null;

    private NavigationStrategyRegistry()
    {
        super();
    }

    public NavigationStrategy findStrategy(GraphicalEditPart currentSelection)
    {
        for (NavigationStrategy s : navigationStrategies)
        {
            if (s.accepts(currentSelection))
            {
                return s;
            }
        }
        return DEFAULT_STRATEGY;
    }

    public void addStrategy(NavigationStrategy strategy)
    {
        navigationStrategies.add(strategy);
    }

    public void removeStrategy(NavigationStrategy strategy)
    {
        navigationStrategies.remove(strategy);
    }

    public static NavigationStrategyRegistry getInstance()
    {
        // The constructor is private, so this lazily created instance is the only registry.
        if (INSTANCE == null)
        {
            INSTANCE = new NavigationStrategyRegistry();
        }
        return INSTANCE;
    }
}
