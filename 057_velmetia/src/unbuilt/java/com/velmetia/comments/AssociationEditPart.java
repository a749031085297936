/*
 * Draws an association between two association ends as a polyline whose end decorations come from
 * each end's navigability and aggregation kind. The model children are the visible source end, the
 * visible target end and an optional label, in that order; ends are pinned to the source or target
 * of the line and everything else to its middle. Direct-edit requests go to the first
 * NamedEditPart child, which owns the name label, and toggle-comment requests run the part's own
 * command through the command stack. Both end nodes are registered with the model listener next to
 * the connection model itself.
 */
package com.velmetia.comments;

import com.velmetia.diagrams.editparts.NamedEditPart;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.AggregationKind;
import com.velmetia.obf.arrows.ChevronDecoration;
import com.velmetia.obf.arrows.DiamondDecoration;
import com.velmetia.diagrams.commands.SetNameCommand;
import com.velmetia.diagram.editpolicies.LayoutPolicy;
import com.velmetia.diagram.editpolicies.TextDirectEditManager;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.diagrams.locators.ConnectionOffsetLocator;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.TextCellEditorLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.TextCellEditor;

public class AssociationEditPart
    extends AbstractDiagramConnectionEditPart
    implements Commentable {

    /**
     * Assigned in createConnectionFigure and read by refreshDecorations, so decorations can only
     * be refreshed after the figure exists.
     */
    private PolylineConnection connectionLine;
    /**
     * Created on the first getDirectEditManager call and reused after that.
     */
    private DirectEditManager directEditManager;

    public ConnectionModel getConnectionModel2() {
        return (ConnectionModel) getModel();
    }

    @Override
    protected PolylineConnection createConnectionFigure() {
        connectionLine = new PolylineConnection();
        // DelegatingLayout places each child by its own locator constraint, which is the
        // ConnectionOffsetLocator that addChildVisual attaches.
        DelegatingLayout layout = new DelegatingLayout();
        connectionLine.setLayoutManager(layout);
        return connectionLine;
    }

    @Override
    protected void createEditPolicies() {
        super.createEditPolicies();

        // Direct editing builds a SetNameCommand for the connection model from the editor of this
        // part and the typed text.
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy() {

            @Override
            protected Command getDirectEditCommand(final String text, 
                                                       Request request) {
                return new SetNameCommand(
                    DiagramUtils.getEditorOf(AssociationEditPart.this), 
                    getConnectionModel2(), text);
            }
        });
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new LayoutPolicy());
        // This policy answers true only for REQ_MOVE requests. It adds no command of its own.
        installEditPolicy("PrimaryDrag Policy", new AbstractEditPolicy() {

            public boolean understandsRequest(Request request) {
                if (RequestConstants.REQ_MOVE.equals(request.getType())) {
                    return true;
                }
                return false;
            }

        });
        
    }

    @Override
    public void performRequest(Request req) {
        // A toggle-comment request runs only when a policy is installed under the
        // commentableItemEditPolicy role; getCommand collects the command from the installed
        // policies.
        if("toggleComment" == req.getType()
            && getEditPolicy("commentableItemEditPolicy") != null)
            getViewer().getEditDomain().getCommandStack().execute(
                getCommand(req));
        else if(req.getType() == REQ_DIRECT_EDIT) {
            // A direct-edit request without a direct-edit policy is dropped here and never reaches
            // the superclass.
            if(getEditPolicy(EditPolicy.DIRECT_EDIT_ROLE) != null)
                performDirectEdit((DirectEditRequest) req);
        } else
            super.performRequest(req);
    }
    
    public void performDirectEdit(DirectEditRequest request) {
        // The edit goes to the label child. If there is no NamedEditPart child, the request is
        // ignored.
        EditPart part = findLabelEditPart();
        if (part != null) {
            part.performRequest(request);
        }

    }

    /**
     * Returns the first NamedEditPart child, or null when there is none.
     */
    private NamedEditPart findLabelEditPart() {
        NamedEditPart labelEditPart = null;
        // Children are in the order given by getModelChildren, so the first match in that order
        // wins.
        for (EditPart part : (List<EditPart>) getChildren()) {
            if (part instanceof NamedEditPart) {
                labelEditPart = (NamedEditPart) part;
                break;
            }
        }
        return labelEditPart;
    }

    public Label getLabel() {
        return getNameLabel();
    }

    public DirectEditManager getDirectEditManager() {
        // The locator is bound to the label returned on the first call and is not rebuilt
        // afterwards.
        if (directEditManager == null)
            directEditManager = new TextDirectEditManager(this,
                TextCellEditor.class, new TextCellEditorLocator(getLabel()));

        return directEditManager;
    }

    public Label getNameLabel() {
        NamedEditPart labelPart = findLabelEditPart();
        return labelPart != null ? labelPart.getNameLabel() : null;
    }

    @Override
    public IFigure getContentPane() {
        // Every child shares the superclass content pane, because getContentPaneFor ignores its
        // argument.
        return getContentPaneFor(null);
    }

    public IFigure getContentPaneFor(EditPart editpart) {
        return super.getContentPane();
    }

    @Override
    protected void registerModelListeners() {
        super.registerModelListeners();
        // The end nodes are listened to in addition to the connection model, so changes on either
        // end reach this part.
        getModelListener().listenTo(getConnectionModel2().getSourceNode());
        getModelListener().listenTo(getConnectionModel2().getTargetNode());
    }

    protected void addChildVisual(EditPart childEditPart, int index) {
        IFigure connFigure =
            getConnectionFigure();
        GraphicalEditPart child = (GraphicalEditPart) childEditPart;
        IFigure childFigure = child.getFigure();
        // Example: a child whose model equals the source node goes to SOURCE, any other
        // AssociationEnd goes to TARGET, and the label child goes to MIDDLE.
        if (child.getModel() instanceof AssociationEnd) {
            // A AssociationEnd child that does not equal the source node is always placed at the
            // target.
            if (child.getModel().equals(getConnectionModel2().getSourceNode())) {
                connFigure.add(childFigure, new ConnectionOffsetLocator(
                    getConnectionFigure(), ConnectionLocator.SOURCE));
            } else {
                connFigure.add(childFigure, new ConnectionOffsetLocator(
                    getConnectionFigure(), ConnectionLocator.TARGET));
            }
        } else {
            connFigure.add(childFigure, 
                new ConnectionOffsetLocator(getConnectionFigure(), 
                    ConnectionLocator.MIDDLE));
        }
    }

    @Override
    protected void refreshVisuals() {
        // Decorations are rebuilt before the superclass refresh on every refresh.
        refreshDecorations();
        super.refreshVisuals();
    };

    private void refreshDecorations() {
        AssociationEnd srcNodeModel = getConnectionModel2().getSourceNode();
        AssociationEnd trgNodeModel = getConnectionModel2().getTargetNode();
        // If either end is missing, the decorations already on the line are left as they are.
        if (srcNodeModel == null || trgNodeModel == null)
            return;

        boolean isSourceNavigable = srcNodeModel.isNavigable();
        boolean isTargetNavigable = trgNodeModel.isNavigable();
        AggregationKind sourceKind = srcNodeModel.getAggregationKind();
        AggregationKind targetKind = trgNodeModel.getAggregationKind();
        RotatableDecoration sourceDecoration = null;
        RotatableDecoration targetDecoration = null;
        // If at least one end is non-navigable, each end's decoration is built from its own
        // navigability and the opposite end's aggregation kind. Example: source navigable, target
        // not, sourceKind NONE, targetKind K (not NONE): the source gets ChevronDecoration(K) and
        // the target gets null.
        if (!isSourceNavigable || !isTargetNavigable) {
            sourceDecoration = createDecoration(srcNodeModel, targetKind);
            targetDecoration = createDecoration(trgNodeModel, sourceKind);
        } else {
            // When both ends are navigable no arrows are drawn, only diamonds. The diamond at the
            // source shows the target's kind, and the reverse.
            if (targetKind != AggregationKind.NONE)
                sourceDecoration = new DiamondDecoration(targetKind);
            if (sourceKind != AggregationKind.NONE)
                targetDecoration = new DiamondDecoration(sourceKind);
        }
        // A null decoration removes any decoration already on that end.
        connectionLine.setSourceDecoration(sourceDecoration);
        connectionLine.setTargetDecoration(targetDecoration);
    }

    /**
     * The second argument is the aggregation kind of the opposite end, as passed by
     * refreshDecorations. A navigable end gets a chevron when that kind is not NONE and a plain
     * arrow otherwise. A non-navigable end gets a diamond, or nothing when the kind is NONE.
     */
    private RotatableDecoration createDecoration(AssociationEnd node,
                                                 AggregationKind targetKind) {
        RotatableDecoration decoration = null;
        if (node.isNavigable()) {
            if (targetKind != AggregationKind.NONE)
                decoration = new ChevronDecoration(targetKind);
            else {
                decoration = new PolylineDecoration();
                PolylineDecoration d = (PolylineDecoration) decoration;
                // Scales the default arrow template to 7 by 5.
                d.setScale(7, 5);
            }
        } else if (targetKind != AggregationKind.NONE) {
            decoration = new DiamondDecoration(targetKind);
        }
        return decoration;
    }

    protected List<DiagramObject> getModelChildren() {
        // Ends pass through addVisibleDiagramElements, so a hidden end produces no child edit
        // part. The label is added through addChildren.
        List<DiagramObject> list = new ArrayList<DiagramObject>();
        ConnectionModel connectionModel = getConnectionModel2();
        AssociationEnd sourceModel = connectionModel.getSourceNode();
        if (sourceModel != null) {
            DiagramUtils.addVisibleDiagramElements(list, Collections.singleton(sourceModel));
        }
        AssociationEnd targetModel = connectionModel.getTargetNode();
        if (targetModel != null) {
            DiagramUtils.addVisibleDiagramElements(list, Collections.singleton(targetModel));
        }
        if (connectionModel.getLabelModel() != null)
            DiagramUtils.addChildren(list, Collections.singleton(connectionModel
                .getLabelModel()));
        return list;
    }

    @Override
    public Collection<TextElement> getComments() {
        // Comments are the container items when the model is a TextContainer; otherwise the list
        // is empty.
        if (getModel() instanceof TextContainer)
            return ((TextContainer) getModel()).getAttributes();
        else
            return Collections.emptyList();
    }

    @Override
    public int getVisibleCommentCount() {
        // Counts only comments that DiagramUtils does not report as hidden; the count is zero when
        // the model is not a TextContainer.
        int count = 0;
        for (TextElement item : getComments()) {
            if (!DiagramUtils.isHidden(item))
                count++;
        }
        return count;
    }

    @Override
    public boolean isConnectionVisible() {
        return false;
    }

    @Override
    public boolean isCommentable() {
        return true;
    }

}
