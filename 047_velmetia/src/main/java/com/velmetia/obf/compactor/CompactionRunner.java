package com.velmetia.obf.compactor;

import com.velmetia.layout.compaction.SplitGraph;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;

/**
 * Runs a compaction algorithm on a split graph for a number of passes; the step strategy moves
 * the nodes. Setting the coordinates runs it on them.
 */
public class CompactionRunner {
	private CompactionAlgorithm strategy;
	private SplitGraph graph;
	private StepStrategy stepStrategy;
	private int passes;
	private int iterations;
	private int cost;
	private double maxShift;
	private double deviation;

	public void setStrategy(CompactionAlgorithm strategy) {
		this.strategy = strategy;
	}

	public void setGraph(SplitGraph graph) {
		this.graph = graph;
	}

	public void setStepStrategy(StepStrategy stepStrategy) {
		this.stepStrategy = stepStrategy;
	}

	public void setPasses(int passes) {
		this.passes = passes;
	}

	/**
	 * Compacts the given coordinates in place: up to passes passes, stopping after a pass that
	 * moves no node. Then counts the passes, the summed constraint edge lengths and the largest
	 * and mean shift of the nodes.
	 */
	public void setCoordinates(DoubleMap coord) {
		Node[] nodes = graph.getNodeArray();
		double[] start = new double[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			start[i] = coord.getDouble(nodes[i]);
		}
		iterations = 0;
		boolean moved = true;
		while (moved && iterations < passes) {
			NodeMap target = graph.createNodeMap();
			strategy.compact(graph, coord, target);
			iterations++;
			moved = false;
			for (Node v : nodes) {
				double from = coord.getDouble(v);
				double to = stepStrategy.step(v, from, target.getDouble(v));
				coord.setDouble(v, to);
				moved |= to != from;
			}
			graph.disposeNodeMap(target);
		}
		double total = 0;
		for (Edge e : graph.getEdgeArray()) {
			total += coord.getDouble(e.target()) - coord.getDouble(e.source());
		}
		cost = (int) Math.round(total);
		maxShift = 0;
		double sum = 0;
		for (int i = 0; i < nodes.length; i++) {
			double shift = Math.abs(coord.getDouble(nodes[i]) - start[i]);
			maxShift = Math.max(maxShift, shift);
			sum += shift;
		}
		deviation = nodes.length == 0 ? 0 : sum / nodes.length;
	}

	public int getIterationCount() {
		return iterations;
	}

	public int getCost() {
		return cost;
	}

	public double getMaxShift() {
		return maxShift;
	}

	public double getDeviation() {
		return deviation;
	}
}
