package com.velmetia.layout2;

/**
 * A node's tie to a link of the sequence: the groups are kept between the links of their members.
 */
public interface Bound {

	/** The index of the link the node is tied to. */
	int getLinkIndex();
}
