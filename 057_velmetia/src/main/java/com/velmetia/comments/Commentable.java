/*
 * Exposes an element's attached comment texts and its visible comment count.
 */
package com.velmetia.comments;

import java.util.Collection;

import com.velmetia.diagrams.TextElement;

public interface Commentable {
	public Collection<TextElement> getComments();
	public int getVisibleCommentCount();
}
