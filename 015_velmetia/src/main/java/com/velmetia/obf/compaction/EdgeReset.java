package com.velmetia.obf.compaction;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;

/**
 * Resets edge paths (no bends, ends at the node centers): of all edges, or only of the edges at
 * compacted nodes, whose paths a compaction left stale.
 */
public class EdgeReset {
	private boolean resetAll = true;

	public void setResetAll(boolean resetAll) {
		this.resetAll = resetAll;
	}

	public boolean isResetAll() {
		return resetAll;
	}

	public void apply(GraphLayoutBase graph) {
		DataMap2 compact = graph.getDataProvider(CompactionKeys.COMPACT_NODE_KEY);
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (resetAll || compact != null && (compact.getBool(e.source()) || compact.getBool(e.target()))) {
				OrthogonalRouter.resetEdge(graph, e);
			}
		}
	}
}
