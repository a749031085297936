package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.ConnectionEnd;
import com.velmetia.diagrams.ConnectionEndpoints;
import com.velmetia.diagrams.ContainerModel;
import com.velmetia.diagrams.DiagramEdge;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.LinkedElement;
import com.velmetia.obf.hosts.DirectEditHost;
import com.velmetia.diagram.locators.ConnectionLocator2;
import com.velmetia.editing.parse.ParsingCellEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Container node that also shows the linked elements of its connection ends as children and
 * supports direct editing of its name.
 */
public abstract class ContainerNodeEditPart extends ContainerEditPart implements DirectEditHost {

    private ParsingCellEditor directEditManager2;

    /**
     * The cell editor is created on the first direct edit and reused afterwards.
     */
    private ParsingCellEditor getDirectEditManager2() {
        if (this.directEditManager2 == null) {
            this.directEditManager2 = createDirectEditManager();
        }
        return this.directEditManager2;
    }

    protected abstract ParsingCellEditor createDirectEditManager();

    @Override
    public void performRequest(Request req) {
        // A "CustomDirectEditPolicy" request is direct-edited here and then still handed to
        // super.performRequest, because the next if/else is separate. "directEditInitialContent"
        // never reaches super.
        if (req.getType() == "CustomDirectEditPolicy")
            performDirectEdit(req);
        if (req.getType() == "directEditInitialContent")
            performDirectEdit(req);
        else
            super.performRequest(req);
    }

    public void performDirectEdit(Request req) {

        // Initial-content requests open the editor with the current name. Otherwise a typed
        // Character seeds the editor, and without one it opens in its default state.
        if (req.getType() == "directEditInitialContent") {
            ((ParsingCellEditor) (getDirectEditManager2())).showText(getNameLabel().getText());
        } else {
            Object trigger = req.getExtendedData().get("directEditInitialCharacter");
            if (trigger != null && trigger instanceof Character) {
                ((ParsingCellEditor) (getDirectEditManager2())).showText(trigger.toString());
            } else {
                ((ParsingCellEditor) (getDirectEditManager2())).show();
            }

        }
    }

    public ContainerModel getContainerModel() {
        return (ContainerModel) getModel();
    }

    @Override
    public ElementPart findModelAt(Point location) {
        // A null location yields no model instead of a hit test.
        if (location == null) {
            return null;
        }
        IFigure result = getContentPane2().findFigureAt(location);
        return findModel(result);
    }

    @Override
    protected List<DiagramElement> getModelChildren() {
        // Adds linked elements only when the end, the element on its side and the linked element
        // are all shown. Outgoing ends use endpoint A; incoming ends use endpoint B.
        List<DiagramElement> result = super.getModelChildren();
        ContainerModel model = getContainerModel();
        for (Iterator<ConnectionEnd> it = model.getOutgoingEnds().iterator(); it.hasNext();) {
            ConnectionEnd connection = it.next();
            if (!DiagramUtils.isShown(connection)) {
                continue;
            }

            ConnectionEndpoints source = connection.getEndpointA();
            if (source != null && DiagramUtils.isShown(connection.getElementA())) {
                LinkedElement target = source.getLinkedElement();
                if (DiagramUtils.isShown(target)) {
                    result.add(target);
                }
            }
        }
        for (Iterator<ConnectionEnd> it = model.getIncomingEnds().iterator(); it.hasNext();) {
            ConnectionEnd connection = it.next();
            if (!DiagramUtils.isShown(connection)) {
                continue;
            }

            ConnectionEndpoints target = connection.getEndpointB();
            if (target != null && DiagramUtils.isShown(connection.getElementB())) {
                LinkedElement source = target.getLinkedElement();
                if (DiagramUtils.isShown(source)) {
                    result.add(source);
                }
            }
        }
        return result;
    }

    @Override
    protected List<DiagramEdge> getModelSourceConnections() {
        // Copied into a new list so the superclass list is not modified.
        List<DiagramEdge> result = new ArrayList<>(super.getModelSourceConnections());
        ContainerModel model = getContainerModel();
        for (Iterator<ConnectionEnd> it = model.getOutgoingEnds().iterator();
             it.hasNext();) {
            ConnectionEnd connection = it.next();
            if (!DiagramUtils.isShown(connection)) {
                continue;
            }
            ConnectionEndpoints sourceEnd = connection.getEndpointA();
            if (!DiagramUtils.isShown(connection.getElementA())) {
                continue;
            }
            ConnectionEndpoints targetEnd = connection.getEndpointB();
            // The far end must be missing, unlinked or shown. Ends whose own endpoint A has a
            // linked element are not added here.
            if (targetEnd == null || targetEnd.getLinkedElement() == null
                    || DiagramUtils.isShown(targetEnd.getLinkedElement())) {
                if (sourceEnd == null || sourceEnd.getLinkedElement() == null) {
                    result.add(connection);
                }
            }
        }
        return result;
    }

    @Override
    protected List<DiagramEdge> getModelTargetConnections() {
        List connections = new ArrayList(super.getModelTargetConnections());
        ContainerModel model = getContainerModel();
        for (Iterator it = model.getIncomingEnds().iterator(); it.hasNext();) {
            ConnectionEnd connection = (ConnectionEnd) it.next();
            if (!DiagramUtils.isShown(connection)) {
                continue;
            }
            if (!DiagramUtils.isShown(connection.getElementB())) {
                continue;
            }
            ConnectionEndpoints sourceEnd = connection.getEndpointA();
            // Mirror of the source case: the near end is endpoint B, which must carry no linked
            // element.
            if (sourceEnd == null || sourceEnd.getLinkedElement() == null
                    || DiagramUtils.isShown(sourceEnd.getLinkedElement())) {
                ConnectionEndpoints targetEnd = connection.getEndpointB();
                if (targetEnd == null || targetEnd.getLinkedElement() == null) {
                    connections.add(connection);
                }
            }
        }
        return connections;
    }

    @Override
    public void setLayoutConstraint(EditPart child, IFigure childFigure, Object constraint) {
        if (child instanceof AbstractNodeEditPart) {
            // AbstractNodeEditPart children live in the comment figure, so their constraint goes
            // to its layout manager, if it has one.
            LayoutManager lm = getCommentFigure().getLayoutManager();
            if (lm != null) {
                lm.setConstraint(childFigure, constraint);
            }
        } else {
            super.setLayoutConstraint(child, childFigure, constraint);
        }
    }

    @Override
    protected void addChildVisual(EditPart child, int index) {
        if (child instanceof AbstractNodeEditPart) {
            AbstractNodeEditPart part = (AbstractNodeEditPart) child;
            IFigure figure = part.getFigure();
            // Placed by a locator relative to the content pane; all other children go through the
            // compartment handling in the superclass.
            getCommentFigure().addWithLocator(figure,
                    new ConnectionLocator2(part, getContentPane2()));
        } else {
            super.addChildVisual(child, index);
        }
    }

    @Override
    protected void removeChildVisual(EditPart child) {
        if (child instanceof AbstractNodeEditPart) {
            IFigure figure = ((AbstractNodeEditPart) child).getFigure();
            // Must mirror addChildVisual, which put the figure in the comment figure.
            getCommentFigure().removeChild(figure);
        } else {
            super.removeChildVisual(child);
        }
    }

    public boolean isNested() {
        return false;
    }

    public GraphicalEditPart asGraphicalEditPart() {
        return this;
    }

    @Override
    public Collection<AbstractConnectionEditPart> getAllConnections() {
        // The set drops connections reached twice. Own source connections come first, then each
        // node child's, in child order.
        Collection<AbstractConnectionEditPart> connections = new LinkedHashSet<AbstractConnectionEditPart>();
        connections.addAll(getSourceConnections());
        for (Object child : getChildren()) {
            if (child instanceof AbstractNodeEditPart) {
                connections.addAll(((AbstractNodeEditPart) child).getSourceConnections());
            }
        }
        return connections;
    }

}
