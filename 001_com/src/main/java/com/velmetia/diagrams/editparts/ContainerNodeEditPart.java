/*
 * Container node whose name can be edited in place and which shows border decoration containers of
 * its connection ends. Those containers become extra model children and are drawn as overlays on
 * the comment figure, placed by a connection locator; other children use the inherited compartment
 * handling. The source and target connection lists drop each of this node's operation edges from
 * the inherited list and add it back only when the edge and its ends pass visibility rules. Direct
 * edit uses a parsing cell editor that is created once, on first use.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.ClassDiagram;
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

public abstract class ContainerNodeEditPart extends ContainerEditPart implements DirectEditHost {

    private ParsingCellEditor nameCellEditor;

    /**
     * Created on the first direct edit and reused afterwards.
     */
    private ParsingCellEditor getNameCellEditor() {
        if (this.nameCellEditor == null) {
            this.nameCellEditor = createDirectEditManager();
        }
        return this.nameCellEditor;
    }

    protected abstract ParsingCellEditor createDirectEditManager();

    @Override
    public void performRequest(Request req) {
        // "CustomDirectEditPolicy" and "directEditInitialContent" requests are direct-edited here
        // and never reach super.
        if (req.getType() == "CustomDirectEditPolicy")
            performDirectEdit(req);
        else if (req.getType() == "directEditInitialContent")
            performDirectEdit(req);
        else
            super.performRequest(req);
    }

    public void performDirectEdit(Request req) {

        // An initial-content request starts editing from the current label text. Otherwise a
        // Character under directEditInitialCharacter becomes the starting text, and without one
        // the editor opens as is.
        if (req.getType() == "directEditInitialContent") {
            getNameCellEditor().showText(getNameLabel().getText());
        } else {
            Object trigger = req.getExtendedData().get("directEditInitialCharacter");
            if (trigger != null && trigger instanceof Character) {
                getNameCellEditor().showText(trigger.toString());
            } else {
                getNameCellEditor().show();
            }

        }
    }

    public OperationContainer getContainerModel() {
        return (OperationContainer) getModel();
    }

    @Override
    public ElementPart findModelAt(Point location) {
        // A null location gives null instead of a hit test.
        if (location == null) {
            return null;
        }
        IFigure result = getContentFigure().findFigureAt(location);
        return findModel(result);
    }

    @Override
    protected List<DiagramObject> getModelChildren() {
        // Outgoing edges contribute the owner end's container and incoming edges the type end's.
        // Each is added only when the edge, its parameters on that side and the container are all
        // shown.
        List<DiagramObject> result = super.getModelChildren();
        OperationContainer model = getContainerModel();
        for (Iterator<OperationNode> it = model.getOperationsOut().iterator(); it.hasNext();) {
            OperationNode connection = it.next();
            if (!DiagramUtils.isShown(connection)) {
                continue;
            }

            AssociationEnd source = connection.getOwnerLink();
            if (source != null && DiagramUtils.isShown(connection.getReturnParameters())) {
                ClassDiagram target = source.getBorderDecorationContainer();
                if (DiagramUtils.isShown(target)) {
                    result.add(target);
                }
            }
        }
        for (Iterator<OperationNode> it = model.getOperationsIn().iterator(); it.hasNext();) {
            OperationNode connection = it.next();
            if (!DiagramUtils.isShown(connection)) {
                continue;
            }

            AssociationEnd target = connection.getTypeLink();
            if (target != null && DiagramUtils.isShown(connection.getParameters())) {
                ClassDiagram source = target.getBorderDecorationContainer();
                if (DiagramUtils.isShown(source)) {
                    result.add(source);
                }
            }
        }
        return result;
    }

    @Override
    protected List<EdgeElement> getModelSourceConnections() {
        List<EdgeElement> result = new ArrayList<>(super.getModelSourceConnections());
        OperationContainer model = getContainerModel();
        for (Iterator<OperationNode> it = model.getOperationsOut().iterator();
             it.hasNext();) {
            OperationNode connection = it.next();
            // The base part lists this node's edges too; the rule here decides (once) whether it is one.
            result.remove(connection);
            if (!DiagramUtils.isShown(connection)) {
                continue;
            }
            AssociationEnd sourceEnd = connection.getOwnerLink();
            if (!DiagramUtils.isShown(connection.getReturnParameters())) {
                continue;
            }
            AssociationEnd targetEnd = connection.getTypeLink();
            // Kept only if the target end has no container or that container is shown, and the
            // source end has no border decoration container. Example: a shown edge whose owner end
            // carries a container is left out here.
            if (targetEnd == null || targetEnd.getBorderDecorationContainer() == null
                    || DiagramUtils.isShown(targetEnd.getBorderDecorationContainer())) {
                if (sourceEnd == null || sourceEnd.getBorderDecorationContainer() == null) {
                    result.add(connection);
                }
            }
        }
        return result;
    }

    @Override
    protected List<EdgeElement> getModelTargetConnections() {
        // Mirrors getModelSourceConnections with the roles swapped: parameters must be shown, the
        // owner end's container must be absent or shown, and the type end must have no container.
        List connections = new ArrayList(super.getModelTargetConnections());
        OperationContainer model = getContainerModel();
        for (Iterator it = model.getOperationsIn().iterator(); it.hasNext();) {
            OperationNode connection = (OperationNode) it.next();
            connections.remove(connection);
            if (!DiagramUtils.isShown(connection)) {
                continue;
            }
            if (!DiagramUtils.isShown(connection.getParameters())) {
                continue;
            }
            AssociationEnd sourceEnd = connection.getOwnerLink();
            if (sourceEnd == null || sourceEnd.getBorderDecorationContainer() == null
                    || DiagramUtils.isShown(sourceEnd.getBorderDecorationContainer())) {
                AssociationEnd targetEnd = connection.getTypeLink();
                if (targetEnd == null || targetEnd.getBorderDecorationContainer() == null) {
                    connections.add(connection);
                }
            }
        }
        return connections;
    }

    @Override
    public void setLayoutConstraint(EditPart child, IFigure childFigure, Object constraint) {
        if (child.getModel() instanceof ClassDiagram) {
            // Nodes on a connection end (ClassDiagram models) live in the comment figure, so their
            // constraint goes to its layout manager, if it has one.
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
        if (child.getModel() instanceof ClassDiagram) {
            // Decoration nodes go on the comment figure as overlays, positioned by
            // ConnectionLocator2 against the content figure, not into a compartment. The child
            // must be an AbstractNodeEditPart.
            AbstractNodeEditPart part = (AbstractNodeEditPart) child;
            IFigure figure = part.getFigure();
            getCommentFigure().addOverlay(figure,
                    new ConnectionLocator2(part, getContentFigure()));
        } else {
            super.addChildVisual(child, index);
        }
    }

    @Override
    protected void removeChildVisual(EditPart child) {
        if (child.getModel() instanceof ClassDiagram) {
            IFigure figure = ((AbstractNodeEditPart) child).getFigure();
            // Taken off the overlay layer, where addChildVisual put it.
            getCommentFigure().removeOverlay(figure);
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
        // LinkedHashSet drops duplicates and keeps order: this node's source connections first,
        // then those of each AbstractNodeEditPart child. Target connections are not included.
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
