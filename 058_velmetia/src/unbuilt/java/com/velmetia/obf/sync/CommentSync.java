/*
 * Mirrors a UML element's owned comments as text shapes inside its container shape, each joined to
 * the container by a connector edge. Every comment is converted through the manager service,
 * attached and linked. The link reuses the comment's existing connector or adds a new one to the
 * diagram's edges. Attribute shapes not produced in this pass are removed through the mapper.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

public class CommentSync extends Handler {

	@Override
	public void apply(VisualElementAdapter upd) {
		Element element = (Element) upd.getElement();
		TextContainer shape = (TextContainer) upd.getDiagramItem();
		Object factory = null;
		Object router = null;
		
		DiagramGraph diagram = upd.getMapping().getDiagram();
		
		Collection updatedShapes = new ArrayList();
		for (Iterator i = element.getOwnedComments().iterator(); i.hasNext();) {
			Comment nextComment = (Comment) i.next();

			TextElement cShape = (TextElement) UmlLabPlugin.getInstance().getManagerService().convert(
					nextComment, upd.getMapping().getDiagram());

			shape.getAttributes().add(cShape);
			AttributeOwner link;
			// Reusing the connector keeps a single edge per comment across repeated applies
			// instead of adding a new edge each time.
			if (cShape.getSourceConnectionVisual() != null) {
				link = cShape.getSourceConnectionVisual();
			} else {
				link = DiagramsFactory.eINSTANCE.createAttributeOwner();
				diagram.getEdges().add(link);
			}
			link.setSourceItem(cShape);
			link.setTargetItem(shape);
			updatedShapes.add(cShape);
		}
		
		// Shapes to remove are collected first, so shape.getAttributes() is not changed while it is
		// iterated.
		Collection discards = new ArrayList();
		// Each attribute is cast to TextElement, so the container's attributes must hold only
		// comment shapes.
		for (Iterator i = shape.getAttributes().iterator(); i.hasNext();) {
			TextElement cShape = (TextElement) i.next();
			if (!updatedShapes.contains(cShape)) {
				discards.add(cShape);
			}
		}
		for (Iterator i = discards.iterator(); i.hasNext();) {
			TextElement cShape = (TextElement) i.next();
			upd.getMapping().removeVisual(cShape);
		}
	}
	
}
