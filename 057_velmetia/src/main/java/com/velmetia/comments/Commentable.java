package com.velmetia.comments;

import java.util.Collection;

import com.velmetia.diagrams.ModelItem;

/**
 * Parts that carry comments; the visible count covers a subset of getComments.
 */
public interface Commentable {
	public Collection<ModelItem> getComments();
	public int getVisibleCommentCount();
}
