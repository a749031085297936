package com.velmetia.obf.cost;

import com.velmetia.labels.Bond;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;

/**
 * A bend costs 1 on every edge when the edge lengths are fixed, else the edge's drawn length.
 * With label size use, each label of the edge adds the label size (its own width for a size below
 * 0). Without cost minimizing every bend costs 1.
 */
public class ConfigurableCostModel implements CostModel {
	private boolean minimizeCosts;
	private boolean fixedEdgeLengths;
	private boolean useLabelSize;
	private int labelSize = -1;

	public void setMinimizeCosts(boolean minimize) {
		this.minimizeCosts = minimize;
	}

	public void setFixedEdgeLengths(boolean fixed) {
		this.fixedEdgeLengths = fixed;
	}

	public void setUseLabelSize(boolean use) {
		this.useLabelSize = use;
	}

	public void setLabelSize(int size) {
		this.labelSize = size;
	}

	public int getBendCost(GraphLayoutBase graph, Edge edge) {
		if (!minimizeCosts) {
			return 1;
		}
		double cost = 1;
		if (!fixedEdgeLengths) {
			cost = Math.max(1, Math.hypot(graph.getCenterX(edge.target()) - graph.getCenterX(edge.source()),
					graph.getCenterY(edge.target()) - graph.getCenterY(edge.source())));
		}
		Bond[] labels = useLabelSize ? graph.getEdgeLabelLayouts(edge) : null;
		for (int i = 0; labels != null && i < labels.length; i++) {
			cost += labelSize >= 0 ? labelSize : labels[i].getRoute().getWidth();
		}
		return (int) Math.round(cost);
	}
}
