/*
 * Runs the compaction phase on the attached graph. Nodes are first split by NodeSplitter using
 * minSeparation, spacing, the class-wide dp mode and the overlap flag. A CompactionRunner is then
 * given the algorithm picked by compactorType, the step strategy, the pass count and the split
 * graph's coordinates. Finally the coordinates are mapped back into the layout data, and timings
 * and counts go into stats. attachGraph and setStats must be called before runCompaction.
 */
package com.velmetia.layout.compaction;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.edgelabel.CompactionStats;
import com.velmetia.obf.edgelabel.Compactor;
import com.velmetia.obf.edgelabel.EdgeLabelHost;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.compactor.CompactionAlgorithm;
import com.velmetia.obf.compactor.CompactionRunner;
import com.velmetia.obf.compactor.PrimaryCompactor;
import com.velmetia.obf.compactor.SecondaryCompactor;
import com.velmetia.obf.compactor.StepStrategy;
import com.velmetia.obf.compactor.TertiaryCompactor;
import com.velmetia.obf.util.Diagnostics;
import com.velmetia.obf.util.Stopwatch;

public class OrthogonalCompactor implements Compactor, LayoutConstants {
	public static final Object BORDER_DP_KEY = "y.layout.orthogonal.kandinsky.KanCompactor.BORDER_DPKEY";
	protected EdgeLabelHost		graph;
	protected GraphLayoutBase		layoutData;
	/**
	 * Default strategy; only this type receives the split point list in runCompaction.
	 */
	private				 StepStrategy stepStrategy = new DefaultStepStrategy();
	private short minSeparation = 0;
	/**
	 * Picks the algorithm in createCompactor: 0, 1 or 2.
	 */
	protected short compactorType = 0;
	protected int passes = 3;
	/**
	 * Passed to NodeSplitter together with minSeparation.
	 */
	protected int spacing = 50;
	private boolean dpMode = false;
	private CompactionStats stats;
	private boolean allowOverlap = false;

	/**
	 * Must be called before runCompaction. The graph's layout data must be a GraphLayoutBase, or the
	 * cast throws ClassCastException.
	 */
	public void attachGraph(EdgeLabelHost graph) {
		layoutData = (GraphLayoutBase) graph.getLayoutData();
		this.graph = graph;
	}

	public boolean isAllowOverlap() {
		return allowOverlap;
	}

	public void setAllowOverlap(boolean allowOverlap) {
		this.allowOverlap = allowOverlap;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setStats(CompactionStats stats) {
		this.stats = stats;
	}

	public short getMinSeparation() {
		return minSeparation;
	}

	public void setMinSeparation(short separation) {
		this.minSeparation = separation;
	}

	public void setCompactorType(short type) {
		this.compactorType = type;
	}

	public void setPasses(int alg) {
		this.passes = alg;
	}

	public int getPasses() {
		return passes;
	}

	public void setDpMode(boolean mode) {
		this.dpMode = mode;
	}

	public void setStepStrategy(StepStrategy strategy) {
		this.stepStrategy = strategy;
	}

	public void runCompaction() {
		Diagnostics.log(this, 1, "------->>> Entering Compaction Phase");

		Stopwatch watch = new Stopwatch();

		Diagnostics.log(this, 2, "-----> Introduce dummy nodes for labels");
		Diagnostics.log(this, 2, "-----> Split nodes");

		NodeSplitter splitter = new NodeSplitter(graph, minSeparation, spacing);
		// Invoked on the class rather than on the splitter instance, so the mode is set for
		// NodeSplitter as a whole.
		NodeSplitter.configureDpMode(dpMode);
		splitter.setAllowOverlap(isAllowOverlap());
		splitter.split();

		// The watch is reset after each recorded phase, so each stats time covers only its own
		// phase.
		stats.splitTime = (int) watch.getElapsedTime();
		watch.reset();

		Diagnostics.log(this, 2, "-----> Do compaction");

		CompactionRunner iterator = new CompactionRunner();
		iterator.setStrategy(createCompactor());
		iterator.setGraph(splitter.getSplitGraph());

		DoubleMap coord = splitter.getSplitGraph().getLayoutData().getCoordinates();
		PointList points = splitter.getPointList();

		// A custom strategy set through setStepStrategy is handed to the runner unchanged, without
		// the point list.
		if (stepStrategy instanceof DefaultStepStrategy)
			((DefaultStepStrategy) stepStrategy).setPointList(points);

		iterator.setStepStrategy(stepStrategy);
		iterator.setPasses(passes);
		iterator.setCoordinates(coord);

		stats.compactTime = (int) watch.getElapsedTime();
		watch.reset();

		// Maps the split-graph coordinates back into the original layout data, then stores the
		// same coordinate map on the split graph.
		splitter.applyLayout(coord, layoutData);
		splitter.getSplitGraph().getLayoutData().setCoordinates(coord);

		stats.applyTime = (int) watch.getElapsedTime();

		// Counts come from the splitter, while iterations, cost, shift and deviation are read from
		// the runner.
		stats.dummyNodes = splitter.getDummyNodeCount();
		stats.edgeCount = splitter.getEdgeCount();
		stats.labelCount = splitter.getLabelCount();
		stats.iterations = iterator.getIterationCount();
		stats.cost = iterator.getCost();
		stats.maxShift = iterator.getMaxShift();
		stats.deviation = iterator.getDeviation();

		Diagnostics.log(this, 3, "-> Total running time of compaction Phase: " + watch);
		Diagnostics.log(this, 1, "<<<------- Leaving Compaction Phase");
	}

	protected CompactionAlgorithm createCompactor() {
		switch (compactorType) {
			case 0:
				return new PrimaryCompactor();
			case 1:
				return new SecondaryCompactor();
			case 2:
				return new TertiaryCompactor();

			// Any other type logs an error and returns null, which runCompaction then passes to
			// the runner as its strategy.
			default:
				Diagnostics.error("Unknown Compactor !");
				return null;
		}
	}
}
