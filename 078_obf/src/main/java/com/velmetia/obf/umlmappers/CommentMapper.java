package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.CommentEdge;
import com.velmetia.diagrams.CommentNode;
import com.velmetia.diagrams.CommentOwner;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.obf.mapping.AbstractMapper;
import com.velmetia.obf.mapping.ElementHandle;
import com.velmetia.obf.model.ModelManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

/**
 * Syncs the UML element's owned comments into comment nodes on the target, each linked to the
 * target by a CommentEdge.
 */
public class CommentMapper
extends AbstractMapper
{

	@Override
	public void map( ElementHandle element )
	{
		Element srcElement = (Element) element.getElement();
		
		CommentOwner target = (CommentOwner) element.getTarget();
		
		CommentNode commentNode = null;
		Collection aliveComments = new ArrayList();
		Diagram diagram = element.getContext().getDiagram();
		for ( Iterator i = srcElement.getOwnedComments().iterator(); i.hasNext(); )
		{
			Comment srcComment = (Comment) i.next();

			// Each comment is mapped through the shared diagram mapper into this context's
			// diagram.
			commentNode = (CommentNode) ModelManager.getInstance().getDiagramMapper() .mapElement( srcComment, element.getContext().getDiagram() );
			target.getComments().add( commentNode );
			
			CommentEdge commentLink = null;
			// The node's existing edge is reused; a new edge is added to the diagram only when the
			// node has none.
			if ( commentNode.getCommentEdge() != null )
			{
				commentLink = commentNode.getCommentEdge();
			}
			else
			{
				commentLink = DiagramsFactory.eINSTANCE.createCommentEdge();
				diagram.getEdges().add( commentLink );
			}
			commentLink.setComment( commentNode );
			commentLink.setOwner( target );

			aliveComments.add( commentNode );
			
		}

		// Stale nodes are collected first and removed afterwards, so target.getComments() is not
		// modified while it is being iterated.
		Collection oldComments = new ArrayList();
		for ( Iterator i = target.getComments().iterator(); i.hasNext(); )
		{
			commentNode = (CommentNode) i.next();
			if ( !aliveComments.contains( commentNode ) )
			{
				oldComments.add( commentNode );
			}
		}
	
		// The loop body is empty; the update clause removes each stale node.
		for ( Iterator i = oldComments.iterator(); i.hasNext(); element.getContext().removeMapped( ((CommentNode) i.next()) ) );
	}

}
