package com.velmetia.layout2;

/**
 * The hierarchic layouter of the layered layout. Its phases read only its mode flag, which stays
 * 0, the normal mode; no caller sets it.
 */
public class HierarchicLayouter {
	public static int mode;

	/**
	 * The key of the marks of the nodes that an incremental layering places into the layers that
	 * stand.
	 */
	public static final Object INCREMENTAL_NODES_KEY = "com.velmetia.layout2.HierarchicLayouter.INCREMENTAL_NODES_KEY";

	/** The key under which the graph holds its layered layout. */
	public static final Object LAYER_KEY = "com.velmetia.layout2.HierarchicLayouter.LAYER_KEY";

	/** The key of the marks of the nodes whose sequence constraints count (the partition set). */
	public static final Object partitionSetKey = "com.velmetia.layout2.HierarchicLayouter.partitionSetKey";
}
