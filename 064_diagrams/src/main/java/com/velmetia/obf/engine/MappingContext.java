package com.velmetia.obf.engine;

import com.velmetia.diagrams.DiagramGraph;

/**
 * The mappings of one diagram as the mapping handlers see them: look-up, creation and removal of
 * the diagram elements that model elements are mapped to.
 */
public interface MappingContext {

	/**
	 * The diagram element of the given type that the element is mapped to, or null.
	 */
	Object getMapped(Object element, Class<?> type);

	/**
	 * The diagram element the element is mapped to under the parent (the root diagram if the
	 * parent is null); when there is none and create is set, it is created.
	 */
	Object getMapped(Object element, Object parent, boolean create);

	/**
	 * Maps the element under the parent, reusing an existing mapping, and adds the diagram element
	 * to the root diagram if it is a node or an edge.
	 */
	Object createMapping(Object element, Object parent);

	/**
	 * The existing mapping of the element under the parent, or null.
	 */
	Object findMapping(Object element, Object parent);

	/**
	 * Removes the mapping of the given diagram element.
	 */
	void removeMapping(Object mapped);

	/**
	 * Queues the task to be mapped again.
	 */
	void requeue(MappingTask task);

	DiagramGraph getRootDiagram();
}
