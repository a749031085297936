package com.velmetia.obf.hosts;

/**
 * A connection part that tells the layout how to treat its edge.
 */
public interface ConnectionHost {

	/**
	 * True if the connection has a direction, from its source to its target.
	 */
	boolean isDirected();

	/**
	 * Further data of the connection for the layout; null if there is none.
	 */
	Object getExtraData();
}
