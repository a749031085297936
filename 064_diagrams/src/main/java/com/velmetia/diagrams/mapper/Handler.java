package com.velmetia.diagrams.mapper;

/**
 * Defines an abstract entry that will be used to perform mapping to/from a Diagram.
 */
public abstract class Handler {
	/**
	 * Applies the adapter to the diagram
	 * 
	 * @param adapter
	 *            the adapter to process
	 */
	public abstract void apply(VisualElementAdapter adapter);

	/**
	 * Refresh the element, in case something changed underneath it.
	 * Not all mappings will support a refresh, so it's optional and provided
	 * as a non-abstract method.
	 * 
	 * @param adapter
	 */
	public void refresh(VisualElementAdapter adapter) {
		
	}

	/**
	 * Disposes the mapping
	 */
	public void dispose() {

	}
}
