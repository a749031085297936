package com.velmetia.obf.labels;

/**
 * The keys of the grouping data of a layout graph: the group each node belongs to and the group
 * each edge belongs to.
 */
public interface NodeGroupKeys {
	Object NODE_GROUP_KEY = "com.velmetia.obf.labels.NodeGroupKeys.NODE_GROUP_KEY";
	Object EDGE_GROUP_KEY = "com.velmetia.obf.labels.NodeGroupKeys.EDGE_GROUP_KEY";
}
