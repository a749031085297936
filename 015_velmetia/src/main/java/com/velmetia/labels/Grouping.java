package com.velmetia.labels;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.util.context.Context;

import java.util.Map;

/**
 * Copying of layout graphs.
 */
public class Grouping {

	/**
	 * Copies a layout graph into a MappedGraph: each node with its box, each edge with its path.
	 */
	public static class GroupingContext implements Context {
		private GraphLayoutBase target;

		public Graph createGraph() {
			return new MappedGraph();
		}

		public void prepareCopy(Graph source, Graph target) {
			this.target = (GraphLayoutBase) target;
		}

		public Node mapNode(Graph source, Node node) {
			Node copy = target.createNode();
			if (source instanceof GraphLayoutBase) {
				NodeBox box = ((GraphLayoutBase) source).getNodeBox(node);
				target.setNodeSize(copy, box.getWidth(), box.getHeight());
				target.setNodeLocation(copy, box.getX(), box.getY());
			}
			return copy;
		}

		public Edge mapEdge(Graph source, Node mappedSource, Node mappedTarget, Edge edge) {
			Edge copy = target.createEdge(mappedSource, mappedTarget);
			if (source instanceof GraphLayoutBase) {
				EdgeLayout from = ((GraphLayoutBase) source).getEdgePath(edge);
				EdgeLayout to = target.getEdgePath(copy);
				to.clearPoints();
				for (int i = 0; i < from.size(); i++) {
					Point p = from.getPoint(i);
					to.addPoint(p.x, p.y);
				}
				to.setStart(from.getStart());
				to.setEnd(from.getEnd());
			}
			return copy;
		}

		public void finishCopy(Graph source, Graph target, Map sourceMap, Map targetMap) {
		}
	}
}
