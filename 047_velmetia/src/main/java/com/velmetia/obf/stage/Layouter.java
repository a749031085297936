package com.velmetia.obf.stage;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;

/**
 * A layouter that layout stages bind to: its graph, the listeners it tells of edge changes, the
 * edges it leaves out and the nodes it keeps as label nodes.
 */
public interface Layouter {

	Graph getGraph();

	void addListener(LayoutListener listener);

	void removeListener(LayoutListener listener);

	boolean isExcluded(Edge edge);

	void addLabelNode(Node node);
}
