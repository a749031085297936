/*
 * apply does nothing for a comment node, and refresh removes the node's source connection edge
 * through removeYou when the node has one.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

public class CommentUnmapper extends Handler
{

	@Override
	public void apply( VisualElementAdapter element )
	{
		// Do Nothing
	}

	public void refresh( VisualElementAdapter element )
	{
		TextElement commentNode = (TextElement) element.getDiagramItem();

		AttributeOwner commentLink = commentNode.getSourceConnectionVisual();
		if ( commentLink != null )
		{
			commentLink.removeYou();
		}		
	}

}
