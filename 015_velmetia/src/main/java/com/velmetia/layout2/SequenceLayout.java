package com.velmetia.layout2;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.ListCell;

/**
 * The state of the layered layout that its phases read: the lanes on each side of a position with
 * their weights, the edges of the drawing and the cell of its graph.
 */
interface SequenceLayout {

	void removeEdge(Edge edge);

	ListCell getGraph();

	NodeProvider getNodeAtRight(int index);

	double getWeightRight(int index);

	EdgeList getPath();

	NodeProvider getNodeAtLeft(int index);

	double getWeightLeft(int index);

	NodeProvider getNodeAtTop(int index);

	double getWeightTop(int index);

	int getIndexOf(int index);
}
