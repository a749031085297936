/*
 * Turns a container node's model into GEF children, connections and figures, and handles in-place
 * editing of its name. Its model children and connections are built by filtering the container's
 * outgoing and incoming links on whether each link, endpoint and host model is resolved. Children
 * that are AnchoredNodeEditPart instances are attached to the layout figure by a locator, and all
 * other children go through the compartment handling it inherits. The direct edit manager is
 * created on first use and reused after that.
 */
package com.velmetia.comments;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.ContainerElement;
import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.obf.directedit.ParsingDirectEditManager;
import com.velmetia.diagrams.editparts.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.interaction.HitTestable;
import com.velmetia.diagrams.locators.ConnectionEndLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public abstract class ContainerNodeEditPart extends CompartmentEditPart implements HitTestable {
	/**
	 * Stays null until the first direct edit, when getDirectEditManager fills it through
	 * createDirectEditManager.
	 */
	private ParsingDirectEditManager directEditManager;
	/**
	 * @return the direct edit manager
	 *
	 */
	private ParsingDirectEditManager getDirectEditManager() {
		if (directEditManager == null) {
			directEditManager = createDirectEditManager();
		}
		return directEditManager;
	}
	// override to return what kind of direct edit manager needed.
	protected abstract ParsingDirectEditManager createDirectEditManager();
	/**
	 * Responds to direct edit requests. The direct edit manager is created if
	 * it is null.
	 * 
	 * @see EditPart#performRequest(Request)
	 */
	@Override
	public void performRequest(Request request) {
		// Both direct edit request types go to performDirectEdit, which tells them apart again;
		// any other type goes to the superclass.
		if (request.getType() == "CustomDirectEditPolicy") {
			performDirectEdit(request);
		} else if (request.getType() == "directEditInitialContent") {
			performDirectEdit(request);
		} else {
			super.performRequest(request);
		}
	}
	/**
	 * Show the name label direct edit manager. If the request is a direct edit
	 * request for the initial character, the direct edit manger will show with the
	 * initial character in its has been specified.
	 * 
	 * @param request the direct edit request
	 */
	public void performDirectEdit(Request request) {
		// For this request type the editor opens with the current name label text, and any initial
		// character in the extended data is ignored.
		if (request.getType() == "directEditInitialContent") {
			getDirectEditManager().showWithText(getNameLabel().getText());
			return;
		}
		// If the extended data holds a Character, for example 'a', the editor opens holding just
		// "a". Any other value, or no value, opens it with show().
		Object c = request.getExtendedData().get("directEditInitialCharacter");
		if ((c != null) && (c instanceof Character)) {
			getDirectEditManager().showWithText(((Character) c).toString());
		} else {
			getDirectEditManager().show();
		}
	}
	/**
	 * @return ContainerElement
	 */
	public ContainerElement getContainerModel() {
		return (ContainerElement) getModel();
	}
	/**
	 * Finds the part that is at the hit test point. Null if no part is at the
	 * specified location or the location doesn't hit one part
	 * 
	 * @see HitTestable#getHitPart(Point)
	 */
	@Override
	public ElementPart getHitPart(Point hitTestPoint) {
		// A null point returns null before findFigureAt or findModel is called.
		if (hitTestPoint == null) {
			return null;
		}
		// The content figure must be an AbstractNodeFigure, or the cast throws ClassCastException.
		IFigure hit = (IFigure) ((AbstractNodeFigure) getContentFigure()).findFigureAt(hitTestPoint);
		return findModel(hit);
	}
	@Override
	protected List<DiagramObject> getModelChildren() {
		// The list from the superclass is appended to in place.
		List children = super.getModelChildren();
		ContainerElement element = getContainerModel();
		// For each outgoing link, the source node's host model is added only when the link, its
		// source endpoint and that host model are all resolved and the source node is not null.
		Iterator links = element.getOutgoingConnections().iterator();
		while (links.hasNext()) {
			ConnectionModel link = (ConnectionModel) links.next();
			if (DiagramUtils.isResolved(link)) {
				AssociationEnd sourceNode = link.getSourceNode();
				if (sourceNode != null) {
					if (DiagramUtils.isResolved(link.getSourceEndpoint())) {
						ClassDiagram hostModel = sourceNode.getHostModel();
						if (DiagramUtils.isResolved(hostModel)) {
							children.add(hostModel);
						}
					}
				}
			}
		}
		// The same filter is applied to incoming links through the target side, so a host model
		// reached by several links can be added more than once.
		links = element.getIncomingConnections().iterator();
		while (links.hasNext()) {
			ConnectionModel link = (ConnectionModel) links.next();
			if (DiagramUtils.isResolved(link)) {
				AssociationEnd targetNode = link.getTargetNode();
				if (targetNode != null) {
					if (DiagramUtils.isResolved(link.getTargetEndpoint())) {
						ClassDiagram hostModel = targetNode.getHostModel();
						if (DiagramUtils.isResolved(hostModel)) {
							children.add(hostModel);
						}
					}
				}
			}
		}
		return children;
	}
	@Override
	protected List<EdgeElement> getModelSourceConnections() {
		// The superclass list is copied, so adding to it here does not change the list the
		// superclass returned.
		List connections = new ArrayList(super.getModelSourceConnections());
		Iterator links = getContainerModel().getOutgoingConnections().iterator();
		while (links.hasNext()) {
			ConnectionModel connection = (ConnectionModel) links.next();
			if (DiagramUtils.isResolved(connection) && DiagramUtils.isResolved(connection.getSourceEndpoint())) {
				AssociationEnd targetNode = connection.getTargetNode();
				if (targetNode != null) {
					ClassDiagram hostModel = targetNode.getHostModel();
					if (hostModel != null) {
						// A link is skipped when its target node has a host model that is not
						// resolved. A null target node or a null host model does not block it.
						if (!DiagramUtils.isResolved(hostModel)) {
							continue;
						}
					}
				}
				// A link whose source node has any host model is skipped. Only links with no
				// source node, or with a source node that has no host, stay as source connections
				// of this part.
				AssociationEnd sourceNode = connection.getSourceNode();
				if (sourceNode != null) {
					if (sourceNode.getHostModel() != null) {
						continue;
					}
				}
				connections.add(connection);
			}
		}
		return connections;
	}
	@Override
	protected List<EdgeElement> getModelTargetConnections() {
		// Mirrors getModelSourceConnections with the sides swapped: it filters incoming links by
		// the source host and by the target node's host.
		List connections = new ArrayList(super.getModelTargetConnections());
		Iterator links = getContainerModel().getIncomingConnections().iterator();
		while (links.hasNext()) {
			ConnectionModel connection = (ConnectionModel) links.next();
			if (DiagramUtils.isResolved(connection) && DiagramUtils.isResolved(connection.getTargetEndpoint())) {
				AssociationEnd sourceNode = connection.getSourceNode();
				if (sourceNode != null) {
					ClassDiagram hostModel = sourceNode.getHostModel();
					if (hostModel != null) {
						if (!DiagramUtils.isResolved(hostModel)) {
							continue;
						}
					}
				}
				AssociationEnd targetNode = connection.getTargetNode();
				if (targetNode != null) {
					if (targetNode.getHostModel() != null) {
						continue;
					}
				}
				connections.add(connection);
			}
		}
		return connections;
	}
	@Override
	public void setLayoutConstraint(EditPart child, IFigure childFigure, Object constraint) {
		// Anchored children get their constraint from the layout figure's layout manager. If that
		// manager is null the constraint is dropped.
		if (child instanceof AnchoredNodeEditPart) {
			LayoutManager layout = getLayoutFigure().getLayoutManager();
			if (layout != null) {
				layout.setConstraint(childFigure, constraint);
			}
		} else {
			super.setLayoutConstraint(child, childFigure, constraint);
		}
	}
	@Override
	protected void addChildVisual(EditPart childEditPart, int index) {
		// Anchored children are attached to the layout figure and placed by a ConnectionEndLocator
		// against the content figure. They skip the superclass path, so refreshCompartments and
		// refreshVisuals are not run for them.
		if (childEditPart instanceof AnchoredNodeEditPart) {
			AnchoredNodeEditPart anchoredNodeEditPart = (AnchoredNodeEditPart) childEditPart;
			IFigure child = anchoredNodeEditPart.getFigure();
			getLayoutFigure().addAttachedFigure(child, new ConnectionEndLocator(anchoredNodeEditPart, getContentFigure()));
		} else {
			super.addChildVisual(childEditPart, index);
		}
	}
	@Override
	protected void removeChildVisual(EditPart childEditPart) {
		// This must match addChildVisual: an anchored child is removed from the layout figure's
		// attached figures, not from a compartment container.
		if (childEditPart instanceof AnchoredNodeEditPart) {
			IFigure child = ((AnchoredNodeEditPart) childEditPart).getFigure();
			getLayoutFigure().removeAttachedFigure(child);
		} else {
			super.removeChildVisual(childEditPart);
		}
	}
	public boolean isFixedSize() {
		return false;
	}
	public GraphicalEditPart asGraphicalEditPart() {
		return this;
	}
	@Override
	public Collection<AbstractConnectionEditPart> getConnectionEditParts() {
		// A LinkedHashSet keeps the first-seen order and drops a connection that shows up twice.
		// Only source connections are gathered, first this part's own and then those of its
		// anchored children, and any that are not an AbstractConnectionEditPart are left out.
		Collection<AbstractConnectionEditPart> connections = new LinkedHashSet<AbstractConnectionEditPart>();
		for (ConnectionEditPart cep : (List<ConnectionEditPart>) getSourceConnections()) {
			if (cep instanceof AbstractConnectionEditPart) {
				AbstractConnectionEditPart acp = (AbstractConnectionEditPart) cep;
				connections.add(acp);
			}
		}
		for (Object part : getChildren()) {
			if (part instanceof AnchoredNodeEditPart) {
				for (ConnectionEditPart cep : (List<ConnectionEditPart>) ((AnchoredNodeEditPart) part).getSourceConnections()) {
					if (cep instanceof AbstractConnectionEditPart) {
						AbstractConnectionEditPart acp = (AbstractConnectionEditPart) cep;
						connections.add(acp);
					}
				}
			}
		}
		return connections;
	}
}
