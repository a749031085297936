package com.velmetia.obf.layout;

import com.velmetia.labels.Bond;
import com.velmetia.labels.BondLine;
import com.velmetia.labels.CostFunction;
import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The labeler: a node label gets the box its model gives for its parameter; an edge label takes,
 * among the candidates of its model, the one that overlaps the nodes and the labels placed before
 * it least, and among those the one of lowest cost; on a tie the earlier candidate wins. The
 * chosen parameter is stored in the label.
 */
public class DefaultLayouter implements Flags {
	private boolean placeEdgeLabels = true;
	private boolean placeNodeLabels = true;
	private CostFunction costFunction;

	public void setPlaceEdgeLabels(boolean placeEdgeLabels) {
		this.placeEdgeLabels = placeEdgeLabels;
	}

	public void setPlaceNodeLabels(boolean placeNodeLabels) {
		this.placeNodeLabels = placeNodeLabels;
	}

	public void setCostFunction(CostFunction costFunction) {
		this.costFunction = costFunction;
	}

	public void label(GraphLayoutBase graph, EdgeList2 nodeLabels, EdgeList2 edgeLabels) {
		List<Rectangle2> taken = new ArrayList<Rectangle2>();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			taken.add(graph.getNodeBounds(node));
			EdgeInfo[] labels = graph.getNodePorts(node);
			for (int i = 0; i < labels.length; i++) {
				if (!(placeNodeLabels && nodeLabels.contains(labels[i])) && labels[i].getRoute() != null) {
					taken.add(labels[i].getRoute().getBounds());
				}
			}
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Bond[] labels = graph.getEdgePorts(ec.edge());
			for (int i = 0; i < labels.length; i++) {
				if (!(placeEdgeLabels && edgeLabels.contains(labels[i])) && labels[i].getRoute() != null) {
					taken.add(labels[i].getRoute().getBounds());
				}
			}
		}

		if (placeNodeLabels) {
			for (Iterator it = nodeLabels.iterator(); it.hasNext();) {
				EdgeInfo label = (EdgeInfo) it.next();
				Node node = graph.getNodeOwner(label);
				LabelBox box = label.getOwner().getLabelPlacement(label.getSize(), graph.getNodeLayout(node),
						label.getValue());
				taken.add(box.getBounds());
			}
		}

		if (placeEdgeLabels) {
			for (Iterator it = edgeLabels.iterator(); it.hasNext();) {
				Bond label = (Bond) it.next();
				Edge edge = graph.getEdgeOwner(label);
				BondLine best = null;
				double bestOverlap = Double.MAX_VALUE;
				double bestCost = Double.MAX_VALUE;
				for (Iterator c = label.getEdgeLabelModel().getLabelCandidates(label, graph.getEdgeLayout(edge),
						graph.getNodeLayout(edge.source()), graph.getNodeLayout(edge.target())).iterator(); c.hasNext();) {
					BondLine candidate = (BondLine) c.next();
					double overlap = overlap(candidate.getBounds().getBounds(), taken);
					double cost = costFunction == null ? 0 : costFunction.labelCost(candidate);
					if (overlap < bestOverlap || (overlap == bestOverlap && cost < bestCost)) {
						best = candidate;
						bestOverlap = overlap;
						bestCost = cost;
					}
				}
				if (best != null) {
					label.setValue(best.getParameter());
					taken.add(best.getBounds().getBounds());
				}
			}
		}
	}

	private static double overlap(Rectangle2 box, List<Rectangle2> taken) {
		double sum = 0;
		for (Rectangle2 other : taken) {
			double w = Math.min(box.getX() + box.getWidth(), other.getX() + other.getWidth())
					- Math.max(box.getX(), other.getX());
			double h = Math.min(box.getY() + box.getHeight(), other.getY() + other.getHeight())
					- Math.max(box.getY(), other.getY());
			if (w > 0 && h > 0) {
				sum += w * h;
			}
		}
		return sum;
	}
}
