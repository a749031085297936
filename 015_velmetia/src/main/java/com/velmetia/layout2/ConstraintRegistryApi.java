package com.velmetia.layout2;

/**
 * Layer constraints between nodes for the incremental layerer: a node is put in the first or last
 * layer, in the same layer as a reference, or a given distance above or below it. The
 * constraints are published on the graph under {@link #DATA_MAP_KEY}; the layerer reads them from
 * there.
 */
public interface ConstraintRegistryApi {

	/**
	 * The key of the constraints on the graph: its data gives, for the graph, the map from each
	 * node to the list of its constraints.
	 */
	Object DATA_MAP_KEY = "com.velmetia.layout2.ConstraintRegistryApi.DATA_MAP_KEY";

	/**
	 * The key the layerer reads the constraints from, the same as {@link #DATA_MAP_KEY}.
	 */
	Object CONSTRAINT_KEY = DATA_MAP_KEY;

	/**
	 * The key whose data tells that constraints are registered, the same as {@link #DATA_MAP_KEY}.
	 */
	Object CONSTRAINT_REGISTRY_KEY = DATA_MAP_KEY;

	Object getConstraints();

	void dispose();

	ConstraintHandle addStart(Object reference, Object node);

	ConstraintHandle addStartWithOffset(Object reference, Object node, int distance);

	ConstraintHandle addStartWithRange(Object reference, Object node, int distance, int weight);

	ConstraintHandle addEnd(Object reference, Object node);

	ConstraintHandle addEndWithOffset(Object reference, Object node, int distance);

	ConstraintHandle addEndWithRange(Object reference, Object node, int distance, int weight);

	ConstraintHandle addSame(Object reference, Object node);

	ConstraintHandle addSetHead(Object node);

	ConstraintHandle addSetTail(Object node);

	void removeKey(Object node);
}
