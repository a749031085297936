package com.velmetia.obf.layout;

import com.velmetia.obf.graph.EdgeRef;
import com.velmetia.obf.graphlayout.Port;
import com.velmetia.obf.graph.NodeRef;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Passed to configurators so they can map between edit parts and graph elements. Answers always
 * reflect the owner's current maps, which each layout() replaces.
 */
public class LayoutLookup {
	private final AbstractGraphLayouter<?> owner;

	public LayoutLookup(AbstractGraphLayouter<?> owner) {
		this.owner = owner;
	}

	public GraphicalEditPart findNodeEditPart(Object layout) {
		return owner.findNodeEditPart(layout);
	}

	public NodeRef findNode(Object modelObject) {
		return owner.findNode(modelObject);
	}

	public AbstractConnectionEditPart findEdgeEditPart(Object layout) {
		return owner.findEdgeEditPart(layout);
	}

	public EdgeRef findEdge(Object modelObject) {
		return owner.findEdge(modelObject);
	}

	public Port findPort(Object modelObject) {
		return owner.findPort(modelObject);
	}

	public ConnectionEditPart findConnection(Port port) {
		return owner.findConnection(port);
	}
}
