package com.velmetia.obf.graph;

/**
 * Thrown when a graph does not have the structure an algorithm needs.
 */
public class GraphException extends RuntimeException {

	public GraphException() {
	}

	public GraphException(String message) {
		super(message);
	}
}
