package com.velmetia.obf.sync;

import com.velmetia.diagrams.CommentLink;
import com.velmetia.diagrams.CommentShape;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;

public class CommentDetachSync extends BindingOwner {
	/**
	 * Detaches the comment shape's link if it has one. sync does nothing for this binding.
	 */
	public void detachComment(ChangeNotifier upd){
		CommentShape cShape = (CommentShape) upd.getShape();
		CommentLink link = cShape.getLink();
		if(link != null) {
			link.detach();
		}
	}
	
	@Override
	public void sync(ChangeNotifier upd) {
		
	}

}
