package com.velmetia.obf.sync;

import com.velmetia.diagrams.CommentLink;
import com.velmetia.diagrams.CommentOwner;
import com.velmetia.diagrams.CommentShape;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;
import com.velmetia.obf.model.ModelManagers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

public class CommentSync extends BindingOwner {

	/**
	 * Makes the owner's comment shapes match the element's owned comments. Each comment gets a
	 * shape and a link to this owner, and shapes of comments no longer owned are removed.
	 */
	@Override
	public void sync(ChangeNotifier upd) {
		Element element = (Element) upd.getElement();
		CommentOwner shape = (CommentOwner) upd.getShape();
		Object factory = null;
		Object router = null;
		
		Diagram diagram = upd.getContext().getDiagram();
		
		Collection updatedShapes = new ArrayList();
		for (Iterator i = element.getOwnedComments().iterator(); i.hasNext();) {
			Comment nextComment = (Comment) i.next();

			CommentShape cShape = (CommentShape) ModelManagers.getInstance().getShapeFactory().createShape(
					nextComment, upd.getContext().getDiagram());

			shape.getComments().add(cShape);
			CommentLink link;
			// A comment shape's existing link is reused; a new link is also added to the diagram.
			if (cShape.getLink() != null) {
				link = cShape.getLink();
			} else {
				link = DiagramsFactory.eINSTANCE.createCommentLink();
				diagram.getCommentLinks().add(link);
			}
			link.setComment(cShape);
			link.setOwner(shape);
			updatedShapes.add(cShape);
		}
		
		// Shapes to remove are collected first, so shape.getComments() is not changed while it is
		// iterated.
		Collection discards = new ArrayList();
		for (Iterator i = shape.getComments().iterator(); i.hasNext();) {
			CommentShape cShape = (CommentShape) i.next();
			if (!updatedShapes.contains(cShape)) {
				discards.add(cShape);
			}
		}
		for (Iterator i = discards.iterator(); i.hasNext();) {
			CommentShape cShape = (CommentShape) i.next();
			upd.getContext().removeShape(cShape);
		}
	}
	
}
