package com.velmetia.labels;

/**
 * A base for layout stages: it holds the core layouter that the stage runs.
 */
public abstract class AbstractLayouter implements LabelLayouter {
	private LayoutStage coreLayouter;

	protected AbstractLayouter() {
	}

	protected AbstractLayouter(LayoutStage coreLayouter) {
		this.coreLayouter = coreLayouter;
	}

	public LayoutStage getCoreLayouter() {
		return coreLayouter;
	}

	public void setCoreLayouter(LayoutStage coreLayouter) {
		this.coreLayouter = coreLayouter;
	}

	public LayoutStage getDelegate() {
		return coreLayouter;
	}

	public void setDelegate(LayoutStage coreLayouter) {
		this.coreLayouter = coreLayouter;
	}

	public LayoutStage getStage() {
		return coreLayouter;
	}

	public LayoutStage currentStage() {
		return coreLayouter;
	}

	/**
	 * Runs the core layouter, if there is one.
	 */
	protected void doLayoutCore(GraphLayoutBase graph) {
		if (coreLayouter != null) {
			coreLayouter.doLayout(graph);
		}
	}

	protected void placeDelegated(GraphLayoutBase graph) {
		doLayoutCore(graph);
	}

	protected void applyDelegate(GraphLayoutBase graph) {
		doLayoutCore(graph);
	}

	/**
	 * True if there is no core layouter or it can lay out the graph.
	 */
	protected boolean canLayoutCore(GraphLayoutBase graph) {
		return coreLayouter == null || coreLayouter.canLayout(graph);
	}

	protected boolean canDelegatePlace(GraphLayoutBase graph) {
		return canLayoutCore(graph);
	}

	protected boolean checkGraph(GraphLayoutBase graph) {
		return canLayoutCore(graph);
	}

	public LayoutStage getNextStage() {
		return coreLayouter;
	}
}
