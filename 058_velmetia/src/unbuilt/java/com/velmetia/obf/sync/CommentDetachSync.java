/*
 * On refresh, deletes the connector that links the comment shape to its annotated element, if
 * there is one; apply does nothing, so refresh does all the work.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

public class CommentDetachSync extends Handler {
	public void refresh(VisualElementAdapter upd){
		TextElement cShape = (TextElement) upd.getDiagramItem();
		AttributeOwner link = cShape.getSourceConnectionVisual();
		if(link != null) {
			link.removeYou();
		}
	}
	
	@Override
	public void apply(VisualElementAdapter upd) {
		
	}

}
