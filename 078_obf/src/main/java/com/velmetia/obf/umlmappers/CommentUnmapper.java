package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.CommentEdge;
import com.velmetia.diagrams.CommentNode;
import com.velmetia.obf.mapping.AbstractMapper;
import com.velmetia.obf.mapping.ElementHandle;

/**
 * Does nothing on map. On unmap it removes the edge that links the comment node to its owner, if
 * such an edge exists.
 */
public class CommentUnmapper extends AbstractMapper
{

	@Override
	public void map( ElementHandle element )
	{
		// Do Nothing
	}

	public void unmap( ElementHandle element )
	{
		CommentNode commentNode = (CommentNode) element.getTarget();

		CommentEdge commentLink = commentNode.getCommentEdge();
		if ( commentLink != null )
		{
			commentLink.removeYou();
		}		
	}

}
