package com.velmetia.obf.router;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.layout.PortCandidate;
import com.velmetia.obf.layout.PortCandidateSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The port candidates of an edge end: those of its node (PortCandidateSet.NODE_DP_KEY).
 */
class PortHelper {

	private PortHelper() {
	}

	/**
	 * The candidates given for the end's node, or null.
	 */
	static Collection getCandidates(GraphLayoutBase graph, Edge edge, boolean source) {
		DataProvider data = graph.getDataMap(PortCandidateSet.NODE_DP_KEY);
		Object set = data == null ? null : data.get(source ? edge.source() : edge.target());
		if (!(set instanceof PortCandidateSet)) {
			return null;
		}
		List result = new ArrayList();
		for (Iterator it = ((PortCandidateSet) set).entries(); it.hasNext();) {
			result.add(((PortCandidateSet.Entry) it.next()).getCandidate());
		}
		return result;
	}

	/**
	 * The candidates whose point lies on or in the node's box.
	 */
	static Collection filterCandidates(GraphLayoutBase graph, Edge edge, Collection candidates, boolean source) {
		if (candidates == null) {
			return null;
		}
		Node v = source ? edge.source() : edge.target();
		List result = new ArrayList();
		for (Iterator it = candidates.iterator(); it.hasNext();) {
			PortCandidate c = (PortCandidate) it.next();
			if (Math.abs(c.getDx()) <= graph.getWidth(v) / 2 && Math.abs(c.getDy()) <= graph.getHeight(v) / 2) {
				result.add(c);
			}
		}
		return result;
	}
}
