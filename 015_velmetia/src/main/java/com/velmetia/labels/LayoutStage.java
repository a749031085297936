package com.velmetia.labels;

/**
 * A layout algorithm: it tells whether it can lay out a graph, and lays it out. The keys name the
 * data that algorithms and stages register on a graph for each other.
 */
public interface LayoutStage {

	/** Data: an id for each node that stays the same across copies of the graph. */
	Object NODE_ID_KEY = "LayoutStage.NODE_ID";

	/** Data: an id for each edge that stays the same across copies of the graph. */
	Object EDGE_ID_KEY = "LayoutStage.EDGE_ID";

	/** Data: for each node of a copied graph, the node it copies. */
	Object NODE_MAP_KEY = "LayoutStage.NODE_MAP";

	/** Data: for each node of a mapped graph, the element of the source graph it stands for. */
	Object NODE_ORIGIN = "LayoutStage.NODE_ORIGIN";

	/** Data: for each edge of a mapped graph, the element of the source graph it stands for. */
	Object EDGE_ORIGIN = "LayoutStage.EDGE_ORIGIN";

	/** Data: the group a node or edge belongs to. */
	Object DEFAULT_GROUP_KEY = "LayoutStage.GROUP";

	/** Data: the layer of each node. */
	Object defaultLayerKey = "LayoutStage.LAYER";

	/** Data: the stage that runs a graph. */
	Object STAGE_KEY = "LayoutStage.STAGE";

	boolean canLayout(GraphLayoutBase graph);

	void doLayout(GraphLayoutBase graph);

	default boolean accepts(GraphLayoutBase graph) {
		return canLayout(graph);
	}

	default void layout(GraphLayoutBase graph) {
		doLayout(graph);
	}

	default void apply(GraphLayoutBase graph) {
		doLayout(graph);
	}

	default void convert(GraphLayoutBase graph) {
		doLayout(graph);
	}
}
