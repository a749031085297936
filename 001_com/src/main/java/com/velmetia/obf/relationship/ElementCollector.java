/*
 * Gathers the UML named elements behind the shown nodes and edges of the diagram that the
 * request's context edit part belongs to. accepts admits a request only when its id has the
 * DIAGRAM bit and its context is a model element edit part. collect checks the context again, and
 * for any other context it reports the context and yields an empty set. Nodes are visited before
 * edges, and the LinkedHashSet keeps that first-seen order while collapsing an element reached
 * twice.
 */
package com.velmetia.obf.relationship;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.obf.scope.AbstractElementScope;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

public class ElementCollector extends AbstractElementScope {

	/**
	 * The context's editor must be a DiagramEditor, since the cast is unconditional; its resolved
	 * diagram supplies both the nodes and the edges.
	 */
	public Collection<Element> collect(ScopeRequest me) {
		Collection<Element> elements = new LinkedHashSet<Element>();
		Object co = me.getContext();
		if (co instanceof AbstractModelElementEditPart) {
			AbstractModelElementEditPart c = (AbstractModelElementEditPart) co;
			DiagramEditor editor = (DiagramEditor) c.getEditor();
			DiagramGraph diagram = editor.getResolvedDiagram();
			Iterator<?> iterNodes = diagram.getNodes().iterator();
			while (iterNodes.hasNext()) {
				DiagramNode node = (DiagramNode) iterNodes.next();
				if (!DiagramUtils.isShown(node)) {
					continue;
				}
				Object modelElement = DiagramUtils.modelElementOf(node);
				// A node with no model element, or with one that is not a NamedElement,
				// contributes nothing, just like a hidden one.
				if (modelElement instanceof NamedElement) {
					elements.add((NamedElement) modelElement);
				}
			}
			Iterator<?> iterEdges = diagram.getEdges().iterator();
			while (iterEdges.hasNext()) {
				EdgeElement edge = (EdgeElement) iterEdges.next();
				if (!DiagramUtils.isShown(edge)) {
					continue;
				}
				Object modelElement = DiagramUtils.modelElementOf(edge);
				if (modelElement instanceof NamedElement) {
					elements.add((NamedElement) modelElement);
				}
			}
			return elements;
		}
		reportBadContext(co);
		return Collections.emptySet();
	}

	@Override
	public boolean accepts(ScopeRequest me) {
		// Enabled only when the DIAGRAM bit of the id is set and the context is a model element edit
		// part.
		if ((me.getId() & ScopeRequest.DIAGRAM) != 0) {
			if (me.getContext() instanceof AbstractModelElementEditPart) {
				return true;
			}
		}
		return false;
	}

}
