package com.velmetia.diagrams.editparts;

import java.util.Collection;

import com.velmetia.diagrams.TextElement;

/**
 * EditPart that carries comments.
 */
public interface Commentable {

	/**
	 * Returns comments as {@link TextElement}s.
	 * 
	 * @return comments as {@link TextElement}s
	 */
	public Collection<TextElement> getComments();

	/**
	 * Returns number of comments assigned to this item.
	 * 
	 * @return number of comments assigned to this item
	 */
	public int getCommentCount();

}
