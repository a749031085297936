package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * An EditPolicy to highlight an {@link IFigure} to show it has been
 * selected.
 */
public class HighlightNodeEditPolicy extends AbstractSelectionFeedbackEditPolicy<IFigure> {

    public static final String HIGHLIGHT_KEY = "HighlightNodeEditPolicy"; //$NON-NLS-1$

    /*
     * Places the feedback rectangle around the host's bounds, expanded by 3
     * pixels on each side.
     */
    @Override
    protected void refreshFeedback() {
        final Rectangle b = getSelectionTarget().getBounds().getCopy();
        // Grows 3 pixels on each side. For example, 100x50 at (10,10) becomes 106x56 at (7,7).
        b.expand(3, 3);
        // Convert from host-relative coordinates to feedback layer coordinates.
        getHostFigure().translateToAbsolute(b);
        getFeedbackLayer().translateToRelative(b);
        getFeedbackFigure().setBounds(b);
    }

    /*
     * Creates an unfilled, semi-transparent rectangle.
     */
    @Override
    protected IFigure createFeedbackFigure() {
        final RectangleFigure highlightFigure = new RectangleFigure();
        highlightFigure.setLineWidth(2);
        highlightFigure.setFill(false);
        highlightFigure.setAlpha(100);

        return highlightFigure;
    }

}
