package com.velmetia.diagrams.layout;

/**
 * Provides access to the represented graph.
 */
public interface GraphModel {

	/**
	 * Whether edges have a direction. getContent returns the represented graph object.
	 */
	boolean isDirected ();
	
	Object getContent ();
}
