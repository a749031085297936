/*
 * An edit part shown as a raised tool button. Dragging from the button starts a tool that creates
 * a connection of the given element type.
 */
package com.velmetia.classdiagram.editpart;

import com.velmetia.obf.basefigure.ToolButtonFigure;
import com.velmetia.diagram.ui.TypeCreationFactory;
import com.velmetia.obf.util.ElementType;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.ConnectionDragCreationTool;

public class ConnectionCreationEditPart extends HoverableNodeEditPart<ToolButtonFigure> {

    /**
     * Element type that each new drag tracker wraps in a TypeCreationFactory to build the
     * connection.
     */
    private final ElementType connectionFactory;

    public ConnectionCreationEditPart(GraphicalEditPart owner, String contextId, ElementType connectionFactory) {
        super(owner, contextId);
        this.connectionFactory = connectionFactory;
    }

    protected DragTracker createDragTracker() {
        // A fresh creation tool and factory are built for every drag that starts on this part.
        return new ConnectionDragCreationTool(new TypeCreationFactory(connectionFactory));
    }

    /**
     * The button is raised, with dark shadow and light highlight colours, a light gray line border
     * and a 3-pixel inner margin.
     */
    protected ToolButtonFigure createBodyFigure() {
        ToolButtonFigure fig = new ToolButtonFigure(getImage());
        fig.setRaised(true);
        fig.setShadowColor(ColorConstants.buttonDarker);
        fig.setHighlightColor(ColorConstants.buttonLightest);
        fig.setBorder(new CompoundBorder(
            new LineBorder(ColorConstants.lightGray),
            new MarginBorder(3)));
        return fig;
    }

    protected IFigure createFigure() {
        // The part's main figure is the tool button itself.
        return createBodyFigure();
    }
}
