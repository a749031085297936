package com.velmetia.obf.edgelabel;

/**
 * Compacts the drawing of a layout graph and records what it did.
 */
public interface Compactor {

	void attachGraph(EdgeLabelHost graph);

	void setStats(CompactionStats stats);

	void runCompaction();
}
