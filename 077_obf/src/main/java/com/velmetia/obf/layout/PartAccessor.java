/*
 * Gives layout contributors read-only lookups between edit parts, layout nodes, layout edges and
 * labels by forwarding each call to the owning mapper's protected methods. The mapper creates a
 * new accessor each time it resets its maps in computeLayout, so lookups see the maps of the
 * latest run.
 */
package com.velmetia.obf.layout;

import com.velmetia.labels.Bond;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * This class is a wrapper for {@link AbstractGraphLayoutMapper}, which
 * allows limited access to some of the methods.
 *
 */
public class PartAccessor {

	private final AbstractGraphLayoutMapper<?> owner;

	public PartAccessor(AbstractGraphLayoutMapper<?> owner) {
		this.owner = owner;
	}

	public GraphicalEditPart getNodeEditPart(Object node) {
		return owner.getNodeEditPart(node);
	}

	public Node getNode(Object editPart) {
		return owner.getNode(editPart);
	}

	public AbstractConnectionEditPart getEdgeEditPart(Object edge) {
		return owner.getEdgeEditPart(edge);
	}

	public Edge getEdge(Object editPart) {
		return owner.getEdge(editPart);
	}

	public Bond getLabel(Object editPart) {
		return owner.getLabel(editPart);
	}

	/**
	 * Goes from the label to its layout edge, then from that edge to its connection part.
	 */
	public ConnectionEditPart getEdgeEditPartForLabel(Bond label) {
		return owner.getEdgeEditPartForLabel(label);
	}
}
