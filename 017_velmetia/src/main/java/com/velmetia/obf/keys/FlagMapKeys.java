package com.velmetia.obf.keys;

/**
 * Keys of the data that the layout provider registers on the layout graph for the layouters and
 * stages: which nodes and edges take part in the layout, how edges are to be treated, and which
 * labels to place.
 */
public interface FlagMapKeys {

	/** Per edge: true if the edge is laid out. */
	Object EDGE_FLAG_MAP_KEY = "FlagMapKeys.EDGE_FLAG_MAP";

	/** Per node: true if the node is laid out. */
	Object NODE_FLAG_MAP_KEY = "FlagMapKeys.NODE_FLAG_MAP";

	/** Per edge: true if the edge is laid out; the same map as EDGE_FLAG_MAP_KEY. */
	Object INCLUDED_EDGES = "FlagMapKeys.INCLUDED_EDGES";

	/** Per node: true if the node is laid out; the same map as NODE_FLAG_MAP_KEY. */
	Object INCLUDED_NODES = "FlagMapKeys.INCLUDED_NODES";

	/** Per edge: true if the edge has a direction. */
	Object DIRECTED_EDGES = "FlagMapKeys.DIRECTED_EDGES";

	/** Per edge: the data its connection part gives for the layout. */
	Object EDGE_DATA = "FlagMapKeys.EDGE_DATA";

	/** Per edge: the sides allowed for its source end (a collection of Directions). */
	Object SOURCE_PORT_CANDIDATES = "FlagMapKeys.SOURCE_PORT_CANDIDATES";

	/** Per edge: the sides allowed for its target end (a collection of Directions). */
	Object TARGET_PORT_CANDIDATES = "FlagMapKeys.TARGET_PORT_CANDIDATES";

	/** Per node and edge: the selection state of the selected elements. */
	Object SELECTED_ELEMENTS = "FlagMapKeys.SELECTED_ELEMENTS";

	/** Per edge: true if the edge is routed and its labels are placed by the default layout. */
	Object SELECTED_EDGES = "FlagMapKeys.SELECTED_EDGES";
}
