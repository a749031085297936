package com.velmetia.comments;

import com.velmetia.diagrams.BendpointModel;
import com.velmetia.diagrams.ContainedConnection;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.NotifyingAdapter;
import com.velmetia.obf.editparts.RoutingHelper;
import com.velmetia.diagram.editpolicies.CommentableItemEditPolicy;
import com.velmetia.diagrams.editpolicies.ComponentDeletionEditPolicy;
import com.velmetia.diagram.editpolicies.ConnectionBendpointEditPolicy;
import com.velmetia.obf.editpolicies.ConnectionLayoutEditPolicy;
import com.velmetia.obf.editpolicies.HighlightEdgeEditPolicy;
import com.velmetia.obf.editpolicies.OrthogonalBendpointEditPolicy;
import com.velmetia.obf.interaction.ConnectionHost;
import com.velmetia.diagrams.locators.MidpointAnchor;
import com.velmetia.diagrams.locators.ReferencePointProvider;
import com.velmetia.obf.routing.RoutingListeners;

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

/**
 * Base connection edit part. It binds one listener to the connection model and its VisualStyle,
 * builds relative bendpoints from the model, and uses its own midpoint as the anchor for
 * connections attached to it.
 */
public abstract class AbstractDiagramConnectionEditPart extends AbstractConnectionEditPart implements ReferencePointProvider, DeleteCommandProvider,  ConnectionHost, NodeEditPart  {
	private NotifyingAdapter modelListener;
	private PropertyChangeSupport propertyChangeSupport;
	/** The routing helper for this connection. */
	protected RoutingHelper routingHelper;
	@Override
	protected final IFigure createFigure() {
		PolylineConnection connectionFigure = createConnectionFigure();
		connectionFigure.addRoutingListener(RoutingListeners.getDefault());
		// Widens the hit area around the line to 8 pixels.
		connectionFigure.setTolerance(8);

		// Initialize a routing helper.
		this.routingHelper = createRoutingHelper();
		return connectionFigure;
	}
	/**
	 * @see #createFigure()
	 * 
	 * @return PolylineConnection
	 */
	protected abstract PolylineConnection createConnectionFigure();
	@Override
	public Command createDeleteCommand(GroupRequest deleteRequest) {
		// No delete command at this level. Subclasses supply one.
		return null;
	}
	public boolean isHighlightable() {
		return false;
	}
	public Object getDragTarget() {
		return null;
	}
	/**
	 * @return the connections figure
	 */
	public PolylineConnection getPolylineFigure() {
		return (PolylineConnection ) getFigure();
	}
	protected void registerModelListeners() {
		// The same listener is bound to both the connection model and its diagram style.
		getModelListener().attachTo(getConnectionModel());
		// listen to the diagram data to be informed of diagram related changes
		getModelListener().attachTo(getDiagramElement());
	}
	public EdgeElement getConnectionModel() {
		return (EdgeElement) getModel();
	}
	protected  VisualStyle getDiagramElement() {
		return getConnectionModel().getDiagramElement();
	}
	@Override
	public void activate() {
		super.activate();
		registerModelListeners();
	}
	protected void unregisterModelListeners() {
		// The listener is discarded. getModelListener creates a fresh one on the next activation.
		getModelListener().unbind();
		setModelListener(null);
	}
	@Override
	public void deactivate() {
		unregisterModelListeners();
		super.deactivate();
	}
	protected void refreshVisuals() {
		// The adapter is attached first, then the bendpoints are rebuilt, and routing is applied
		// last with the new constraint.
		attachDiagramAdapter();
		refreshBendpoints();
		routingHelper.apply(this, getPolylineFigure());
	}
	protected RoutingHelper createRoutingHelper() {
		return new RoutingHelper();
	}
	public void refreshBendpoints() {
		EdgeElement layoutModel = (EdgeElement) getModel();
		List modelConstraint = new ArrayList();
		EList layoutBendpoints = layoutModel.getGeometries();
		// For a rectilinear router, transient bendpoints at weight 0 and 1 bracket the model
		// bendpoints. They are never written to the model.
		if (isRectilinear()) {
			// Add a new "moving" bendpoint when the router is Rectilinear. Bendpoint used
			// to re-position source/target reference when moving one of the two nodes. This
			// bendpoint has index 0
			Point ref1 = getConnectionFigure().getSourceAnchor().getReferencePoint();
			getConnectionFigure().translateToRelative(ref1);
			Point ref2 = getConnectionFigure().getTargetAnchor().getReferencePoint();
			getConnectionFigure().translateToRelative(ref2);
			// Offsets of the currently routed first point from the source and target reference
			// points, in the connection's relative coordinates.
			Dimension d1 = getConnectionFigure().getPoints().getFirstPoint().getDifference(ref1);
			Dimension d2 = getConnectionFigure().getPoints().getFirstPoint().getDifference(ref2);
			// Create new "moving" bendpoint and format it properly, thus is not persisted on
			// the model.
			RelativeBendpoint rb = new RelativeBendpoint((Connection) getFigure());
			rb.setRelativeDimensions(d1, d2);
			rb.setWeight(0);
			// Add to the routing constraint
			modelConstraint.add(rb);
		}
		// Add "anchoring" points
		for (Iterator bendpoints = layoutBendpoints.iterator(); bendpoints.hasNext();) {
			BendpointModel wbp = (BendpointModel) bendpoints.next();
			RelativeBendpoint rb2 = new RelativeBendpoint((Connection) getFigure());
			rb2.setRelativeDimensions(new Dimension(wbp.getSourceWidth(), wbp.getSourceHeight()), new Dimension(wbp.getTargetWidth(), wbp.getTargetHeight()));
			// Weight is position / (count - 1). Three bendpoints get 0, 0.5 and 1. A single one
			// would divide by zero, so it gets 0.5.
			if (layoutBendpoints.size() == 1) {
				rb2.setWeight((float) 0.5);
			} else {
				rb2.setWeight(layoutBendpoints.indexOf(wbp) / (layoutBendpoints.size() - 1.0F));
			}
			// Add to the routing constraint
			modelConstraint.add(rb2);
		}
		if (isRectilinear()) {
			// Add a "moving" point when the router is Rectilinear. It is a bendpoint used
			// to re-position source/target reference when moving one of the two nodes. This
			// bendpoint has the last index (weight 1.0)
			Point ref1 = getConnectionFigure().getSourceAnchor().getReferencePoint();
			getConnectionFigure().translateToRelative(ref1);
			Point ref2 = getConnectionFigure().getTargetAnchor().getReferencePoint();
			getConnectionFigure().translateToRelative(ref2);
			Dimension d1 = getConnectionFigure().getPoints().getLastPoint().getDifference(ref1);
			Dimension d2 = getConnectionFigure().getPoints().getLastPoint().getDifference(ref2);
			// Create new "moving" bendpoint and format it properly, thus is not persisted on
			// the model.
			RelativeBendpoint rb = new RelativeBendpoint((Connection) getFigure());
			rb.setRelativeDimensions(d1, d2);
			rb.setWeight(1.0F);
			// Add to the routing constraint
			modelConstraint.add(rb);
		}
		// Update the routing constraint
		getConnectionFigure().setRoutingConstraint(modelConstraint);
	}
	private boolean isRectilinear() {
		// Checked against the router on the current figure. A router change needs
		// refreshBendpoints and refreshBendpointPolicy again.
		return getConnectionFigure().getConnectionRouter() instanceof RectilinearRouter;
	}
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new ConnectionLayoutEditPolicy());
		installEditPolicy(EditPolicy.CONNECTION_ROLE, new ComponentDeletionEditPolicy());
		installEditPolicy("commentableItemEditPolicy", new CommentableItemEditPolicy());
		installEditPolicy("HighlightEdge", new HighlightEdgeEditPolicy());
		refreshBendpointPolicy();
	}
	public void refreshBendpointPolicy() {
		// rectilinear connections use {@link OrthogonalBendpointEditPolicy}; otherwise
		// use {@link ConnectionBendpointEditPolicy}
		if (isRectilinear()) {
			// installEditPolicy replaces whatever policy holds the bendpoints role, so this can be
			// called again after the router changes.
			installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new OrthogonalBendpointEditPolicy(LineMode.ORTHOGONAL_FREE));
		} else {
			installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new ConnectionBendpointEditPolicy());
		}
	}
	private void attachDiagramAdapter() {
		// watch the diagram for changes
		VisualStyle data = getDiagramElement();
		if (data != null) {
			// refreshVisuals runs repeatedly, so the contains check keeps the listener from being
			// added twice.
			if (!data.eAdapters().contains(getModelListener())) {
				data.eAdapters().add(getModelListener());
			}
		}
	}
	protected List<?> getModelTargetConnections() {
		List connections = new ArrayList();
		// Only a TextContainer provides target connections. Any other model yields an empty list.
		if (getConnectionModel() instanceof TextContainer) {
			for (Iterator it = ((TextContainer) getConnectionModel()).getContainedConnections().iterator(); it.hasNext();) {
				ContainedConnection connection = (ContainedConnection) it.next();
				// Null entries, unresolved connections and connections with an unresolved target
				// are skipped.
				if (connection != null && DiagramUtils.isResolved(connection)) {
					if (DiagramUtils.isResolved(connection.getConnectionTarget())) {
						connections.add(connection);
					}
				}
			}
			return connections;
		} else {
			return connections;
		}
	}
	protected NotifyingAdapter getModelListener() {
		if (modelListener == null) {
			modelListener = new NotifyingAdapter() {
				@Override
				public void onAttach() {
					AbstractDiagramConnectionEditPart.this.registerModelListeners();
				}
				/**
				 * Refreshes this connection figure when the diagram data changes.
				 * 
				 * @param notification a notification of model change
				 */
				@Override
				public void handleNotification(Notification notification) {
					// A VisualStyle that sends notifications is bound to this listener as well.
					if (notification.getNotifier() instanceof VisualStyle) {
						bind((EObject) notification.getNotifier());
					}
					// Setting an attribute only refreshes visuals. Setting a reference, and every
					// other event type, triggers a full refresh. Both are skipped when
					// needsRefresh is false.
					switch (notification.getEventType()) {
						case Notification.SET:
							if (notification.getFeature() instanceof EAttribute) {
								if (DiagramUtils.hasRootViewer(AbstractDiagramConnectionEditPart.this)) {
									AbstractDiagramConnectionEditPart.this.refreshVisuals();
								}
							} else {
								if (DiagramUtils.hasRootViewer(AbstractDiagramConnectionEditPart.this)) {
									AbstractDiagramConnectionEditPart.this.refresh();
								}
							}
							break;
						default:
							if (DiagramUtils.hasRootViewer(AbstractDiagramConnectionEditPart.this)) {
								AbstractDiagramConnectionEditPart.this.refresh();
							}
	
					}
				}
	
			};
		}
		return modelListener;
	}
	public Element getUmlElement() {
		// Returns null when nothing resolves. A non-null result must be a UML Element, or the cast
		// fails.
		Object modelElement = DiagramUtils.resolveElement(this);
		if (modelElement != null) {
			return (Element) modelElement;
		} else {
			return null;
		}
	}
	/**
	 * @return the source anchor
	 */
	@Override
	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connEditPart) {
		// All four anchor methods return a MidpointAnchor on this connection's figure, so
		// connections attached to this one meet it at its midpoint.
		return new MidpointAnchor(getFigure());
	}
	/**
	 * @return the source anchor
	 */
	@Override
	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return new MidpointAnchor(getFigure());
	}
	/**
	 * @return the target anchor
	 */
	@Override
	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connEditPart) {
		return new MidpointAnchor(getFigure());
	}
	/**
	 * @return the target anchor
	 */
	@Override
	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return new MidpointAnchor(getFigure());
	}
	private void setModelListener(NotifyingAdapter modelListener) {
		this.modelListener = modelListener;
	}
	public void addPropertyChangeListener2(PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(listener);
	}
	/**
	 * Remove a <code>PropertyChangeListener</code> from the listener list.
	 * 
	 * @param listener The <code>PropertyChangeListener</code> to be removed
	 */
	public void removePropertyChangeListener2(PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(listener);
	}
	private PropertyChangeSupport getPropertyChangeSupport() {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		return propertyChangeSupport;
	}
	/**
	 * Updates the source edit part and notifies the property change listeners
	 * if it changed.
	 * 
	 * @param editPart
	 *                     The new source edit part
	 */
	@Override
	public void setSource(EditPart editPart) {
		EditPart oldValue = getSource();
		// Fires only on an identity change, under the property name sourceEditPart.
		if (oldValue != editPart) {
			super.setSource(editPart);
			getPropertyChangeSupport().firePropertyChange("sourceEditPart", oldValue, editPart);
		}
	}
	/**
	 * Updates the target edit part and notifies the property change listeners
	 * if it changed.
	 * 
	 * @param editPart
	 *                     The new target edit part
	 */
	@Override
	public void setTarget(EditPart editPart) {
		EditPart oldValue = getTarget();
		// Fires only on an identity change, under the property name targetEditPart.
		if (oldValue != editPart) {
			super.setTarget(editPart);
			getPropertyChangeSupport().firePropertyChange("targetEditPart", oldValue, editPart);
		}
	}
	@Override
	public Point getReferencePoint() {
		// Midpoint of the points from the last routing, not of the model bendpoints.
		return getConnectionFigure().getPoints().getMidpoint();
	}
	public boolean isConnectionVisible() {
		return true;
	}
	public boolean isCommentable() {
		return false;
	}
}
