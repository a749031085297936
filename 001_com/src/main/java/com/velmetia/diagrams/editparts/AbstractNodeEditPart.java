/*
 * Base edit part for diagram nodes drawn as bordered gradient rectangles inside the commentable
 * overlay. Its styler falls back to line width 1 and a white fill when the visual style lacks
 * them. Every source and target anchor is a PositionedAnchor on the content figure whose side
 * comes from where this node's content bounds sit against the parent's content bounds. For a
 * ClassDiagram model, the model children are extended by its items. Its connections also gain the
 * connection label's source or target operation when that operation and its parameters are shown.
 * With no name label, which is the default here, the label text is empty.
 */
package com.velmetia.diagrams.editparts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Color;

import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.obf.connections.ConnectedEditPartsProvider;
import com.velmetia.obf.figures.GradientFigure;
import com.velmetia.obf.figures.GradientRectangleFigure;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.obf.figures.SideLineBorder;
import com.velmetia.properties.LabelSource;
import com.velmetia.diagram.locators.Positioned;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.ui.DiagramConstants;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.PositionedAnchor;

public abstract class AbstractNodeEditPart extends ShadowedEditPart implements LabelSource, ConnectedEditPartsProvider {

    @Override
    protected AbstractFigureStyler<? extends AbstractModelElementEditPart, ? extends IFigure> createFigureRefresher() {
        return new ElementColorizer<AbstractNodeEditPart, GradientRectangleFigure>() {
            @Override
            protected int resolveLineWidth(VisualStyle style) {
                // Uses the inherited width only when a style with a line width exists; otherwise
                // the line is 1 wide.
                return style != null && style.getLineWidth() != null ? super.resolveLineWidth(style) : 1;
            };

            @Override
            protected Color resolveFromColor(VisualStyle style) {
                // White is the fill start colour whenever the style or its fill colour is missing.
                return style != null && style.getFillColor() != null ? super.resolveFromColor(style) : ColorConstants.white;
            }
        };
    }

    public GraphicalEditPart getParentEditPart() {
        // The cast assumes the parent is a graphical edit part.
        return (GraphicalEditPart) getParent();
    }

    @Override
    public Label getNameLabel() {
        return null;
    }

    /** A node is labelled with what its name label shows (empty for a node without one). */
    public String getLabelText() {
        Label nameLabel = getNameLabel();
        return nameLabel != null ? nameLabel.getText() : "";
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected IFigure createContentFigure() {
        GradientFigure rectangle = new GradientFigure();
        // ToolbarLayout built this way stacks child figures vertically, and the margin border
        // keeps them 3 pixels inside the side line border.
        rectangle.setOpaque(true);
        rectangle.setLayoutManager(new ToolbarLayout());
        rectangle.setBorder(new CompoundBorder(new SideLineBorder(DiagramConstants.DEFAULT_BORDER_WIDTH.intValue()), new MarginBorder(3)));
        return rectangle;
    }

    // --------------------------------------------------------------------
    // Overriden connection routing methods
    // --------------------------------------------------------------------
    @Override
    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        // getPosition calls getAnchorSide on every query instead of capturing a side once, so the
        // side follows the node's current bounds.
        return new PositionedAnchor(getContentFigure(), new Positioned() {
            @Override
            public int getPosition() {
                return getAnchorSide();
            }
        });
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        // The request-based lookup gets the same dynamically computed side as the connection-based
        // one.
        return new PositionedAnchor(getContentFigure(), new Positioned() {
            @Override
            public int getPosition() {
                return getAnchorSide();
            }
        });
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        // Source anchors use the same side rule as target anchors, so both ends of a link attach
        // on the same side of this node.
        return new PositionedAnchor(getContentFigure(), new Positioned() {
            @Override
            public int getPosition() {
                return getAnchorSide();
            }
        });
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        // Same side rule for source anchors looked up from a request.
        return new PositionedAnchor(getContentFigure(), new Positioned() {
            @Override
            public int getPosition() {
                return getAnchorSide();
            }
        });
    }

    private int getAnchorSide() {

        AbstractGraphicalEditPart parentEditPart = (AbstractGraphicalEditPart) getParent();
        if (parentEditPart == null) {
            // A node without a parent has no bounds to compare against and anchors on the west
            // side.
            return PositionConstants.WEST;
        }

        IFigure figure = parentEditPart.getFigure();
        // The parent's overlay is unwrapped so the comparison uses the content figure that
        // actually holds this node.
        if (figure instanceof OverlayProvider)
            figure = ((OverlayProvider) figure).getContentFigure();

        Rectangle childBounds = getContentFigure().getBounds();

        Rectangle parentBounds = figure.getBounds();

        int side = 0;
        // If the node's top and bottom lie strictly inside the parent's vertical extent, it sits
        // on a left or right side. Example: parent y 0..100 and child y 10..30 gives WEST for
        // child x -20 against parent x 0, and EAST for child x 50. Otherwise child y -5 against
        // parent y 0 gives NORTH, and anything else gives SOUTH.
        if (childBounds.getTop().y > parentBounds.getTop().y && childBounds.getBottom().y < parentBounds.getBottom().y) {
            // on left or right side
            side = childBounds.x < parentBounds.x ? PositionConstants.WEST : PositionConstants.EAST;
        } else {
            // on top or bottom side
            side = childBounds.y < parentBounds.y ? PositionConstants.NORTH : PositionConstants.SOUTH;
        }

        return side;
    }

    // --------------------------------------------------
    // Link connection methods
    // --------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    protected List<EdgeElement> getModelSourceConnections() {
        // A fresh list is built, so no source connections from super are included, unlike the
        // target side.
        List<EdgeElement> modelConnections = new ArrayList<EdgeElement>();
        // Only a ClassDiagram model has a connection label; any other model gets no source
        // connections here.
        AssociationEnd endpoints = getModel() instanceof ClassDiagram ? getNodeModel().getConnectionLabel() : null;
        if (endpoints != null && endpoints.getSourceOperation() != null) {
            OperationNode connection = endpoints.getSourceOperation();
            // The source operation is listed only when both it and its return parameters are
            // shown.
            if (DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getReturnParameters())) {
                modelConnections.add(connection);
            }
        }
        return modelConnections;
    }

    @Override
    protected List<EdgeElement> getModelTargetConnections() {
        // Super's target connections are kept and the target operation is appended, so the
        // returned list must be modifiable.
        List<EdgeElement> modelConnections = super.getModelTargetConnections();
        AssociationEnd endpoints = getModel() instanceof ClassDiagram ? getNodeModel().getConnectionLabel() : null;
        if (endpoints != null && endpoints.getTargetOperation() != null) {
            OperationNode connection = endpoints.getTargetOperation();
            // The target side checks the operation's parameters, where the source side checks its
            // return parameters.
            if (DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getParameters())) {
                modelConnections.add(connection);
            }
        }
        return modelConnections;
    }

    // ------------------------------------------------------------------------
    // Accessors to model/diagram
    // ------------------------------------------------------------------------
    public ClassDiagram getNodeModel() {
        // The cast fails for models that are not a ClassDiagram; the callers in this class check
        // the model type first.
        return (ClassDiagram) getModel();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<DiagramObject> getModelChildren() {

        // Model children are super's children followed by the node's items (only a node on a
        // connection, a ClassDiagram, has items and a connection label; a package, a literal or a
        // member row has none); super's list is extended in place and must be modifiable.
        List<DiagramObject> superChildren = super.getModelChildren();
        if (getModel() instanceof ClassDiagram) superChildren.addAll(getNodeModel().getItems());
        return superChildren;
    }

    @Override
    public Collection<AbstractConnectionEditPart> getConnectedEditParts() {
        // By default a node reports no connected edit parts.
        return Collections.emptyList();
    }

    public boolean isNested() {
        // By default nodes report themselves as not nested.
        return false;
    }
}
