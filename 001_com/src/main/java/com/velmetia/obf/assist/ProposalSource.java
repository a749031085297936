package com.velmetia.obf.assist;

import com.velmetia.editing.parse.ParseNode;

/**
 * Source of parse nodes for content assist proposals.
 */
public interface ProposalSource {
	/**
	 * Gets the parse node at the current position.
	 * 
	 * @param consume
	 *            if the result should be consumed by this operation
	 * @return the parse node at the current position
	 */
	public ParseNode pollHandler(boolean consume) throws Exception;
	/**
	 * Resets this object to operate against the provided value.
	 * 
	 * @param value
	 *            the value
	 */
	public void reset(String value);
}
