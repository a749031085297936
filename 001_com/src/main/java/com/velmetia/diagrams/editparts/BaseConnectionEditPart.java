/*
 * Draws a diagram edge as a draw2d polyline and keeps it in step with its EMF edge model and that
 * model's visual style. One adapter, created on demand, is attached to both on activate and
 * detached on deactivate. Its notifications call refreshVisuals for attribute SETs and a full
 * refresh otherwise, but only while the part has a root viewer. refreshVisuals rebuilds the
 * routing constraint from the model's stored geometries and reapplies line styles through the
 * styler made in createFigure, so the figure must exist before it runs. Other connections can end
 * on this edge at its polyline midpoint, and changes of source or target edit part go out to
 * property change listeners.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.editpolicies.BendpointEditPolicy2;
import com.velmetia.diagrams.editpolicies.CommentableItemEditPolicy;
import com.velmetia.diagrams.editpolicies.ComponentDeletionEditPolicy;
import com.velmetia.diagrams.editpolicies.ConnectionFeedbackEditPolicy;
import com.velmetia.diagrams.editpolicies.CustomBendpointEditPolicy;
import com.velmetia.diagrams.editpolicies.DiagramLayoutEditPolicy;
import com.velmetia.obf.hosts.ConnectionHost;
import com.velmetia.diagram.locators.MidpointAnchor;
import com.velmetia.diagram.locators.ReferencePointProvider;
import com.velmetia.obf.routing.ConnectionRoutingListener;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.LineConnectionStyler;
import com.velmetia.diagram.ui.NotifyingAdapter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RelativeBendpoint;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gmf.runtime.draw2d.ui.internal.routers.RectilinearRouter;
import org.eclipse.gmf.runtime.gef.ui.internal.editpolicies.LineMode;
import org.eclipse.uml2.uml.Element;

public abstract class BaseConnectionEditPart extends AbstractConnectionEditPart implements
        ReferencePointProvider, DeletionAware, ConnectionHost, NodeEditPart {

    /**
     * Listener on the edge model and its style. getModelAdapter creates it lazily and deactivate
     * sets it back to null, so a later activate gets a fresh one.
     */
    private NotifyingAdapter modelAdapter;

    /**
     * Created on first use by getPropertyChangeSupport, with this part as the event source.
     */
    private PropertyChangeSupport propertyChangeSupport;

    /**
     * Assigned in createFigure and used by refreshVisuals, so it stays null until the figure has
     * been created.
     */
    protected LineConnectionStyler styleUpdater;

    /**
     * Final so every subclass gets the routing listener, the hit tolerance and the styler;
     * subclasses only choose the polyline through createConnectionFigure.
     */
    protected final IFigure createFigure() {
        final PolylineConnection connection = createConnectionFigure();
        connection.addRoutingListener(ConnectionRoutingListener.getInstance());
        // Hit-test tolerance around the line, so a thin edge can still be picked by clicking near
        // it.
        connection.setTolerance(8);

        styleUpdater = createStyleUpdater();
        return connection;
    }

    protected abstract PolylineConnection createConnectionFigure();

    @Override
    public Command createDeleteCommand(GroupRequest deleteRequest) {
        // Contributes no delete command of its own.
        return null;
    }

    public boolean isDirected() {
        return false;
    }

    public Object getExtraData() {
        return null;
    }

    /**
     * The cast holds because the final createFigure always returns the polyline from
     * createConnectionFigure.
     */
    public PolylineConnection getPolylineFigure() {
        return (PolylineConnection) getFigure();
    }

    /**
     * Attaches the one shared adapter to the edge model and to its style. The adapter's own
     * refresh runs this again.
     */
    protected void addModelAdapters() {
        getModelAdapter().attachTo(getConnectionModel());
        getModelAdapter().attachTo(getDiagramElement());
    }

    public EdgeElement getConnectionModel() {
        return (EdgeElement) getModel();
    }

    protected VisualStyle getDiagramElement() {
        return getConnectionModel().getStyle();
    }

    @Override
    public void activate() {
        super.activate();
        // Adapters go on after super.activate, mirroring deactivate, which removes them before
        // super.deactivate.
        addModelAdapters();
    }

    protected void removeModelAdapters() {
        getModelAdapter().detachAll();
        // Nulling the field makes getModelAdapter build a new adapter next time instead of reusing
        // the detached one.
        setModelAdapter(null);
    }

    @Override
    public void deactivate() {
        removeModelAdapters();
        super.deactivate();
    }

    protected void refreshVisuals() {
        // The style may not be the one seen at activation, so the adapter is added to the current
        // style first. attachModelAdapter does nothing when the style is null.
        attachModelAdapter();
        refreshBendpoints();
        styleUpdater.applyStyles(this, getPolylineFigure());
    }

    protected LineConnectionStyler createStyleUpdater() {
        return new LineConnectionStyler();
    }

    /**
     * Turns the model's stored geometries into draw2d RelativeBendpoints and sets them as the
     * routing constraint. A RelativeBendpoint lies at (source reference + source offset) times (1
     * - weight) plus (target reference + target offset) times weight. With a rectilinear router,
     * the current first and last polyline points are added as extra bendpoints with weights 0 and
     * 1. The route's ends then keep their present offsets from the two anchor reference points.
     */
    public void refreshBendpoints() {
        EdgeElement model = (EdgeElement) getModel();
        List<RelativeBendpoint> constraint = new ArrayList<RelativeBendpoint>();
        EList<EdgeGeometry> modelConstraint = model.getGeometries();

        if (isRectilinear()) {
            // Build first point for rectilinear connection.
            Point sourceAnchorPointSourceRelative = getConnectionFigure().getSourceAnchor()
                    .getReferencePoint();
            // Reference points are absolute; translating them into the connection's coordinates
            // lets them be subtracted from its polyline points.
            getConnectionFigure().translateToRelative(sourceAnchorPointSourceRelative);
            Point targetAnchorPointSourceRelative = getConnectionFigure().getTargetAnchor()
                    .getReferencePoint();
            getConnectionFigure().translateToRelative(targetAnchorPointSourceRelative);
            // Offsets from the source and target reference points to the current first point. With
            // weight 0 only the source offset counts, so the bendpoint sits exactly on that point.
            Dimension d1 = getConnectionFigure().getPoints().getFirstPoint()
                    .getDifference(sourceAnchorPointSourceRelative);
            Dimension d2 = getConnectionFigure().getPoints().getFirstPoint()
                    .getDifference(targetAnchorPointSourceRelative);

            RelativeBendpoint firstPoint = new RelativeBendpoint((Connection) getFigure());
            firstPoint.setRelativeDimensions(d1, d2);
            firstPoint.setWeight(0);
            constraint.add(firstPoint);
        }

        for (Iterator<EdgeGeometry> i = modelConstraint.iterator(); i.hasNext();) {
            EdgeGeometry bp = i.next();
            RelativeBendpoint rbp = new RelativeBendpoint((Connection) getFigure());
            rbp.setRelativeDimensions(new Dimension(bp.getSourceX(), bp.getSourceY()),
                    new Dimension(bp.getTargetX(), bp.getTargetY()));
            // A lone bendpoint gets weight 0.5, which also avoids dividing by size - 1 = 0.
            // Otherwise weights spread evenly by position: three geometries get 0, 0.5 and 1. An
            // empty list adds nothing.
            if (modelConstraint.size() == 1) {
                rbp.setWeight(0.5f);
            } else {
                rbp.setWeight(modelConstraint.indexOf(bp) / ((float) modelConstraint.size() - 1f));
            }
            constraint.add(rbp);
        }

        if (isRectilinear()) {
            // Build last point for rectilinear connection.
            Point sourceAnchorPointSourceRelative = getConnectionFigure().getSourceAnchor()
                    .getReferencePoint();
            getConnectionFigure().translateToRelative(sourceAnchorPointSourceRelative);
            Point targetAnchorPointSourceRelative = getConnectionFigure().getTargetAnchor()
                    .getReferencePoint();
            getConnectionFigure().translateToRelative(targetAnchorPointSourceRelative);
            Dimension d1 = getConnectionFigure().getPoints().getLastPoint()
                    .getDifference(sourceAnchorPointSourceRelative);
            Dimension d2 = getConnectionFigure().getPoints().getLastPoint()
                    .getDifference(targetAnchorPointSourceRelative);

            RelativeBendpoint lastPoint = new RelativeBendpoint((Connection) getFigure());
            lastPoint.setRelativeDimensions(d1, d2);
            // Weight 1 uses only the target offset, so this bendpoint lands on the current last
            // point.
            lastPoint.setWeight(1);
            constraint.add(lastPoint);
        }

        getConnectionFigure().setRoutingConstraint(constraint);
    }

    private boolean isRectilinear() {
        // Decides both the bendpoint policy and whether refreshBendpoints adds end points. Only
        // GMF's RectilinearRouter counts as rectilinear.
        return getConnectionFigure().getConnectionRouter() instanceof RectilinearRouter;
    }

    protected void createEditPolicies() {
        installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy());
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new DiagramLayoutEditPolicy());
        installEditPolicy(EditPolicy.CONNECTION_ROLE, new ComponentDeletionEditPolicy());
        installEditPolicy("commentableItemEditPolicy",
                new CommentableItemEditPolicy());
        installEditPolicy("HighlightEdge", new ConnectionFeedbackEditPolicy());
        // isRectilinear reads the router from the figure, and getFigure creates the figure if it
        // does not exist yet.
        installBendpointPolicy();
    }

    /**
     * Installing under CONNECTION_BENDPOINTS_ROLE replaces any policy already in that role, so
     * calling this again after a router change swaps the policy.
     */
    public void installBendpointPolicy() {
        if (isRectilinear()) {
            // Rectilinear edges get orthogonal bendpoint editing; all others get
            // CustomBendpointEditPolicy.
            installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new BendpointEditPolicy2(
                    LineMode.ORTHOGONAL_FREE));
        } else {
            installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new CustomBendpointEditPolicy());
        }
    }

    private void attachModelAdapter() {
        VisualStyle element = getDiagramElement();
        if (element == null) {
            return;
        }
        // Checked first, so repeated refreshVisuals calls add the adapter to a given style at most
        // once.
        if (!element.eAdapters().contains(getModelAdapter())) {
            element.eAdapters().add(getModelAdapter());
        }
    }

    protected List<?> getModelTargetConnections() {
        List<AttributeOwner> connectionsComment = new ArrayList<AttributeOwner>();
        // Only TextContainer edges contribute, and only comment connections where both the connection
        // and the commented element are shown; otherwise the list is empty.
        if (getConnectionModel() instanceof TextContainer) {
            for (Iterator it = ((TextContainer) getConnectionModel()).getOperations().iterator(); it.hasNext();) {
                AttributeOwner commentTo = (AttributeOwner) it.next();
                // Null entries are skipped before the visibility checks dereference them.
                if (commentTo != null && DiagramUtils.isShown(commentTo) && DiagramUtils.isShown(commentTo.getTargetItem())) {
                    connectionsComment.add(commentTo);
                }
            }
        } else {
            return connectionsComment;
        }
        return connectionsComment;
    }

    protected NotifyingAdapter getModelAdapter() {
        if (modelAdapter == null) {
            modelAdapter = new NotifyingAdapter() {

                @Override
                public void refresh() {
                    BaseConnectionEditPart.this.addModelAdapters();
                }

                @Override
                public void onNotification(Notification notification) {
                    // A notification coming from a style object passes that style to attachTo.
                    if (notification.getNotifier() instanceof VisualStyle) {
                        attachTo((EObject) notification.getNotifier());
                    }
                    // An attribute SET triggers only refreshVisuals. A SET on a reference, and
                    // every other event type, triggers a full refresh. Both are skipped once the
                    // part has no root viewer.
                    switch (notification.getEventType()) {
                        case Notification.SET: {
                            if (notification.getFeature() instanceof EAttribute) {
                                if (DiagramUtils.hasRootViewer(BaseConnectionEditPart.this)) {
                                    BaseConnectionEditPart.this.refreshVisuals();
                                }
                            } else {
                                if (DiagramUtils.hasRootViewer(BaseConnectionEditPart.this)) {
                                    BaseConnectionEditPart.this.refresh();
                                }
                            }
                            break;
                        }

                        default: {
                            if (DiagramUtils.hasRootViewer(BaseConnectionEditPart.this)) {
                                BaseConnectionEditPart.this.refresh();
                            }
                            break;
                        }
                    }
                }
            };
        }
        return modelAdapter;
    }

    /**
     * Null when DiagramUtils finds no model element. Any other value must be a UML Element, or the
     * cast throws ClassCastException.
     */
    public Element getUmlElement() {
        Object element = DiagramUtils.getModelElementOf(this);
        return element != null ? (Element) element : null;
    }

    /**
     * Edges ending on this edge attach at a new MidpointAnchor on its figure; all four anchor
     * overloads do the same.
     */
    @Override
    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        return new MidpointAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        return new MidpointAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        return new MidpointAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        return new MidpointAnchor(getFigure());
    }

    private void setModelAdapter(NotifyingAdapter modelAdapter) {
        this.modelAdapter = modelAdapter;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().removePropertyChangeListener(listener);
    }

    private PropertyChangeSupport getPropertyChangeSupport() {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        return propertyChangeSupport;
    }

    /**
     * Fires sourceEditPart only when the part changes by identity. The event carries the old and
     * new parts, either of which may be null.
     */
    @Override
    public void setSource(EditPart editpart) {
        EditPart oldSource = getSource();
        if (oldSource != editpart) {
            super.setSource(editpart);
            getPropertyChangeSupport().firePropertyChange(
                    "sourceEditPart", oldSource, editpart);
        }
    }

    /**
     * Same rule as setSource, under the targetEditPart property.
     */
    @Override
    public void setTarget(EditPart editpart) {
        EditPart oldTarget = getTarget();
        if (oldTarget != editpart) {
            super.setTarget(editpart);
            getPropertyChangeSupport().firePropertyChange(
                    "targetEditPart", oldTarget, editpart);
        }
    }

    public boolean isRoutable() {
        return true;
    }

    /**
     * Midpoint of the current polyline points, in the figure's coordinates.
     */
    @Override
    public Point getReferencePoint() {
        return getConnectionFigure().getPoints().getMidpoint();
    }

    public boolean isInvisible() {
        return false;
    }

}
