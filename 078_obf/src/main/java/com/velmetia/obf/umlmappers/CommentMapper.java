/*
 * Mirrors the UML element's owned comments as text nodes in the target's attributes. Each comment
 * is converted to a node by the plugin's manager service, and the node is added to the target. It
 * is then linked to the target by an AttributeOwner edge, which is reused from the node or newly
 * created and put in the diagram's edges. After the loop, each attribute that was not produced in
 * this pass is handed to the mapping context's removeVisual.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.TextContainer;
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

/**
 * Syncs the UML element's owned comments into comment nodes on the target, each linked to the
 * target by a AttributeOwner.
 */
public class CommentMapper
extends Handler
{

	@Override
	public void apply( VisualElementAdapter element )
	{
		Element srcElement = (Element) element.getElement();
		
		TextContainer target = (TextContainer) element.getDiagramItem();
		
		TextElement commentNode = null;
		Collection aliveComments = new ArrayList();
		DiagramGraph diagram = element.getMapping().getDiagram();
		for ( Iterator i = srcElement.getOwnedComments().iterator(); i.hasNext(); )
		{
			Comment srcComment = (Comment) i.next();

			commentNode = (TextElement) UmlLabPlugin.getInstance().getManagerService() .convert( srcComment, element.getMapping().getDiagram() );
			target.getAttributes().add( commentNode );
			
			AttributeOwner commentLink = null;
			// An edge already attached to the node is reused, so a repeated pass does not build a
			// second link; only a newly created edge is added to the diagram's edges.
			if ( commentNode.getSourceConnectionVisual() != null )
			{
				commentLink = commentNode.getSourceConnectionVisual();
			}
			else
			{
				commentLink = DiagramsFactory.eINSTANCE.createAttributeOwner();
				diagram.getEdges().add( commentLink );
			}
			// Source and target are set on every pass, including for a reused edge, so an edge is
			// always pointed back at this node and this target.
			commentLink.setSourceItem( commentNode );
			commentLink.setTargetItem( target );

			aliveComments.add( commentNode );
			
		}

		// Stale nodes are collected first and removed afterwards, so target.getAttributes() is not
		// modified while it is being iterated.
		Collection oldComments = new ArrayList();
		for ( Iterator i = target.getAttributes().iterator(); i.hasNext(); )
		{
			commentNode = (TextElement) i.next();
			if ( !aliveComments.contains( commentNode ) )
			{
				oldComments.add( commentNode );
			}
		}
	
		for ( Iterator i = oldComments.iterator(); i.hasNext(); element.getMapping().removeVisual( ((TextElement) i.next()) ) );
	}

}
