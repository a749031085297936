package com.velmetia.diagrams.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.tools.SelectEditPartTracker;

/**
 * Selection without resizing. The handles drag the part when dragging is allowed; otherwise they
 * only select it, with the arrow cursor.
 */
public class SelectionHandlesEditPolicy extends NonResizableEditPolicy {

    /**
     * {@inheritDoc}. Overridden to use drag handles when dragging is allowed,
     * and plain selection handles otherwise.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<Handle> createSelectionHandles() {
        List<Handle> handles = new ArrayList<Handle>();
        if (isDragAllowed()) {
            // The unchecked cast comes from the factory's raw List.
            handles = DragHandleFactory.createHandles((GraphicalEditPart) getHost());
        } else {
            handles = DragHandleFactory.createHandles((GraphicalEditPart) getHost(), new SelectEditPartTracker(getHost()), SharedCursors.ARROW);
        }

        return handles;
    }

    /**
     * {@inheritDoc}. Overridden to handle the figure used when reshaping a
     * {@link Shape}.
     */
    @Override
    protected IFigure createDragSourceFeedbackFigure() {
        Shape retVal;

        retVal = GhostShapeFactory.getInstance().createShape(getInitialFeedbackBounds());

        // Added to the feedback layer here, as the base implementation does, so the ghost shape
        // becomes visible.
        addFeedback(retVal);
        return retVal;
    }
}
