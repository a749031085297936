package com.velmetia.obf.compaction;

/**
 * The keys of the data that marks nodes for compaction into their groups.
 */
public interface CompactionKeys {
	/** Data: true for the nodes that may be compacted into their group. */
	Object COMPACT_NODE_KEY = "CompactionKeys.COMPACT_NODE_KEY";
	/** Data: the layer a node belongs to. */
	Object LAYER_KEY = "CompactionKeys.LAYER_KEY";
	/** Data: the layer of the group a node belongs to. */
	Object GROUP_LAYER_KEY = "CompactionKeys.GROUP_LAYER_KEY";
	/** Data: the insets of a group (Insets or Metrics). */
	Object INSETS_KEY = "CompactionKeys.INSETS_KEY";
}
