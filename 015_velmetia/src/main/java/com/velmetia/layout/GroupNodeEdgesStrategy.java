package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.Layerer;
import com.velmetia.layout2.LayoutOptions;
import com.velmetia.layout2.PhaseRunner;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.grouping.GroupHierarchy;
import com.velmetia.obf.util.ContourGroup;

/**
 * The layer assigner's layering in which the edges at group nodes bind no layer: they are hidden
 * while the layers are numbered and put back afterwards.
 */
public class GroupNodeEdgesStrategy implements LayerAssigner2, Layerer {

	public int assignLayer(GraphLayoutBase graph, NodeMap layerMap, EdgeList backEdges) {
		GroupHierarchy groups = new GroupHierarchy(graph);
		ContourGroup hider = new ContourGroup(graph);
		EdgeList groupEdges = new EdgeList();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (groups.isGroup(nc.node())) {
				for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
					if (!groupEdges.contains(ec.edge())) {
						groupEdges.add(ec.edge());
					}
				}
			}
		}
		hider.hideEdges(groupEdges);
		try {
			return new LayerAssigner().assignLayer(graph, layerMap, backEdges);
		} finally {
			hider.unhideAll();
			groups.dispose();
		}
	}

	public void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		new PhaseRunner(this).run(graph, layers, options);
	}
}
