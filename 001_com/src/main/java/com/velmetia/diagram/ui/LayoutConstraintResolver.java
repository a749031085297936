/*
 * Produces and converts layout constraints for a child figure, according to the layout manager of
 * its parent figure. A single instance, created on first use, holds one adapter for XYLayout and
 * one for DelegatingLayout. A lookup walks the adapters in insertion order and takes the first
 * whose layout class is the parent layout's class or a supertype of it. resolveConstraint creates
 * a new default constraint, while resolveConstraintFor turns an existing constraint object into a
 * PositionedSize. Both return null when the figure has no parent or no adapter matches.
 */
package com.velmetia.diagram.ui;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.velmetia.diagram.locators.CenterLocator;
import com.velmetia.diagram.locators.MutableBounds;
import com.velmetia.diagram.locators.OffsetConnectionLocator;
import com.velmetia.diagram.locators.PositionedSize;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;

public class LayoutConstraintResolver {
    private static LayoutConstraintResolver instance;
    private Map<Class<? extends LayoutManager>, LayoutAdapter> adapters = new LinkedHashMap<Class<? extends LayoutManager>, LayoutAdapter>();

    private LayoutConstraintResolver() {
        this.adapters.put(XYLayout.class, new XYLayoutAdapter());
        this.adapters.put(DelegatingLayout.class, new DelegatingLayoutAdapter());
    }

    /**
     * Created on the first call and kept for the rest of the run.
     */
    public static final LayoutConstraintResolver getInstance() {
        if (instance == null) {
            instance = new LayoutConstraintResolver();
        }

        return instance;
    }

    public PositionedSize resolveConstraint(IFigure child) {
        PositionedSize constraint = null;
        LayoutAdapter adapter = this.findAdapter(child);
        if (adapter != null) {
            constraint = adapter.createConstraint(child);
        }

        return constraint;
    }

    private LayoutAdapter findAdapter(IFigure child) {
        LayoutAdapter adapter = null;
        IFigure parent = child.getParent();
        if (parent != null) {
            // The parent must have a layout manager set, since its class decides which adapter
            // applies.
            Class<?> layoutClass = parent.getLayoutManager().getClass();

            for (Iterator i = this.adapters.keySet().iterator(); i.hasNext();) {
                Class<?> key = (Class) i.next();
                // Subclasses of a registered layout also match, and the first matching entry in
                // insertion order wins.
                if (key.isAssignableFrom(layoutClass)) {
                    adapter = this.adapters.get(key);
                    break;
                }
            }
        }

        return adapter;
    }

    public PositionedSize resolveConstraintFor(IFigure figure, Object constraint) {
        PositionedSize cst = null;
        LayoutAdapter adapter = this.findAdapter(figure);
        if (adapter != null) {
            cst = adapter.castConstraint(constraint);
        }

        return cst;
    }

    private abstract class LayoutAdapter {
        private LayoutAdapter() {
        }

        abstract PositionedSize createConstraint(IFigure figure);

        /**
         * Returns the object itself when it is already a PositionedSize, and null otherwise.
         */
        protected PositionedSize castConstraint(Object constraint) {
            PositionedSize cst = null;
            if (constraint instanceof PositionedSize) {
                cst = (PositionedSize) constraint;
            }

            return cst;
        }
    }

    private class DelegatingLayoutAdapter extends LayoutAdapter {
        private DelegatingLayoutAdapter() {
        }

        @Override
        PositionedSize createConstraint(IFigure child) {
            // Inside a connection, the constraint is an OffsetConnectionLocator on that
            // connection. In any other parent, it is a CenterLocator on the parent.
            return (PositionedSize) (child.getParent() instanceof Connection ? new OffsetConnectionLocator((Connection) child.getParent()) : new CenterLocator(child.getParent()));
        }
    }

    private class XYLayoutAdapter extends LayoutAdapter {
        private XYLayoutAdapter() {
        }

        @Override
        PositionedSize createConstraint(IFigure child) {
            // Places the child at 0,0 with width and height of -1, following the draw2d XYLayout
            // convention of using the preferred size.
            return new MutableBounds(0, 0, -1, -1);
        }

        @Override
        protected PositionedSize castConstraint(Object constraint) {
            PositionedSize cst = super.castConstraint(constraint);
            // A plain draw2d Rectangle, the usual XYLayout constraint, is copied into a
            // MutableBounds with the same values; for example, (10,20,100,-1) stays
            // (10,20,100,-1). Anything else gives null.
            if (cst == null && constraint instanceof Rectangle) {
                Rectangle r = (Rectangle) constraint;
                cst = new MutableBounds(r.x, r.y, r.width, r.height);
            }

            return cst;
        }
    }
}
