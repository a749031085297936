package com.velmetia.diagrams.editparts;

import java.util.Collection;

import com.velmetia.diagrams.CommentModel;

/**
 * EditPart that carries comments.
 */
public interface Commentable {

	/**
	 * Returns comments as {@link CommentModel}s.
	 * 
	 * @return comments as {@link CommentModel}s
	 */
	public Collection<CommentModel> getComments();

	/**
	 * Returns number of comments assigned to this item.
	 * 
	 * @return number of comments assigned to this item
	 */
	public int getCommentCount();

}
