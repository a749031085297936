/*
 * A hover handle that starts a connection-creation drag when dragged; the kind of element it
 * creates comes from the constructor. Its figure is a raised image button with a grey line border
 * and a 3-pixel margin, and HoverEditPart tells that figure when the mouse enters or leaves.
 */
package com.velmetia.editparts.node;

import com.velmetia.obf.figures.ImageFigure;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.diagram.ui.TypeCreationFactory;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.ConnectionDragCreationTool;

public class ConnectionToolEditPart
        extends HoverEditPart<ImageFigure> {

    /**
     * The element kind handed to every TypeCreationFactory this handle builds; it is set once in
     * the constructor.
     */
    private final ElementKind connectionFactory;

    /**
     * @param parent          the parent
     * @param name            the label name
     * @param connectionModel   the model
     */
    public ConnectionToolEditPart(GraphicalEditPart parent, String name, ElementKind connectionModel) {
        super(parent, name);
        connectionFactory = connectionModel;
    }

    protected DragTracker createDragTracker() {
        // Each call builds a new drag tool and factory, and both use the stored kind.
        return new ConnectionDragCreationTool(
                new TypeCreationFactory(connectionFactory));
    }

    protected ImageFigure buildImageFigure() {
        ImageFigure result = new ImageFigure(getImage());
        result.setRaised(true);
        result.setShadowColor(ColorConstants.buttonDarker);
        result.setHighlightColor(ColorConstants.buttonLightest);
        // The line is the outer border and the 3-pixel margin the inner one, so the margin keeps
        // the image away from the line.
        result.setBorder(new CompoundBorder(new LineBorder(
                ColorConstants.lightGray),
                new MarginBorder(3)));

        return result;
    }

    /**
     * Each call builds a fresh figure; the handle keeps the first one it asks for.
     */
    protected ImageFigure createFigure() {
        return buildImageFigure();
    }
}
