/*
 * Forwards each lookup to its owning layouter, giving configurators access to the edit part, node,
 * edge and port mappings without calling the layouter's protected finders. Results reflect the
 * owner's most recent computeLayout.
 */
package com.velmetia.obf.layout;

import com.velmetia.labels.Bond;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class LayoutLookup {
	/**
	 * A new lookup is created by each initialize of this layouter.
	 */
	private final AbstractGraphLayouter<?> owner;

	public LayoutLookup(AbstractGraphLayouter<?> owner) {
		this.owner = owner;
	}

	public GraphicalEditPart findNodeEditPart(Object layout) {
		return owner.findNodeEditPart(layout);
	}

	public Node findNode(Object modelObject) {
		return owner.findNode(modelObject);
	}

	public AbstractConnectionEditPart findEdgeEditPart(Object layout) {
		return owner.findEdgeEditPart(layout);
	}

	public Edge findEdge(Object modelObject) {
		return owner.findEdge(modelObject);
	}

	public Bond findPort(Object modelObject) {
		return owner.findPort(modelObject);
	}

	public ConnectionEditPart findConnection(Bond port) {
		return owner.findConnection(port);
	}
}
