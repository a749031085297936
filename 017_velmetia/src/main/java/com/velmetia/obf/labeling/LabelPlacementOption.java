package com.velmetia.obf.labeling;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.Bond;
import com.velmetia.labels.BondLine;
import com.velmetia.labels.EdgeBindingImpl;
import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBindingImpl;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Places labels after the core layouter has run. A node label keeps its model parameter and gets
 * its box from it. An edge label takes, among the candidates of its model, the one that overlaps
 * the nodes and the labels placed before it least; on a tie the earlier candidate wins. With a
 * selection key, only the labels that the data registered under the key marks are placed.
 */
public class LabelPlacementOption extends AbstractLayouter {
	private boolean placeNodeLabels = true;
	private boolean placeEdgeLabels = true;
	private boolean useSelection = true;
	private Object selectionKey;

	public void setPlaceNodeLabels(boolean placeNodeLabels) {
		this.placeNodeLabels = placeNodeLabels;
	}

	public void setPlaceEdgeLabels(boolean placeEdgeLabels) {
		this.placeEdgeLabels = placeEdgeLabels;
	}

	public void setSelectionKey(Object selectionKey) {
		this.selectionKey = selectionKey;
	}

	public void setUseSelection(boolean useSelection) {
		this.useSelection = useSelection;
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return canLayoutCore(graph);
	}

	public void doLayout(GraphLayoutBase graph) {
		doLayoutCore(graph);

		DataProvider selection = useSelection && selectionKey != null ? graph.getDataProvider(selectionKey) : null;
		boolean all = !useSelection || selectionKey == null;
		List<Rectangle2> taken = new ArrayList<Rectangle2>();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			taken.add(graph.getNodeBounds(nc.node()));
		}

		if (placeNodeLabels) {
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				NodeBox box = graph.getNodeLayout(node);
				EdgeInfo[] labels = graph.getNodePorts(node);
				for (int i = 0; i < labels.length; i++) {
					if (all || (selection != null && selection.getBool(labels[i]))) {
						LabelBox placed = labels[i].getOwner().getLabelPlacement(labels[i].getSize(), box,
								labels[i].getValue());
						if (labels[i] instanceof NodeBindingImpl) {
							((NodeBindingImpl) labels[i]).setRoute(placed);
						}
						taken.add(placed.getBounds());
					}
				}
			}
		}

		if (placeEdgeLabels) {
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				Edge edge = ec.edge();
				Bond[] labels = graph.getEdgePorts(edge);
				for (int i = 0; i < labels.length; i++) {
					if (all || (selection != null && selection.getBool(labels[i]))) {
						BondLine best = null;
						double bestOverlap = Double.MAX_VALUE;
						for (Iterator it = labels[i].getEdgeLabelModel().getLabelCandidates(labels[i],
								graph.getEdgeLayout(edge), graph.getNodeLayout(edge.source()),
								graph.getNodeLayout(edge.target())).iterator(); it.hasNext();) {
							BondLine candidate = (BondLine) it.next();
							double overlap = overlap(candidate.getBounds().getBounds(), taken);
							if (overlap < bestOverlap) {
								best = candidate;
								bestOverlap = overlap;
							}
						}
						if (best != null) {
							labels[i].setValue(best.getValue());
							if (labels[i] instanceof EdgeBindingImpl) {
								((EdgeBindingImpl) labels[i]).setRoute(best.getBounds());
							}
							taken.add(best.getBounds().getBounds());
						}
					}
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
