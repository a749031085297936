package com.velmetia.labels;

/**
 * A base for layout algorithms. doLayout runs the algorithm's own part, doLayoutCore, inside the
 * stages that are set and enabled: the label stage outermost, then the component stage, then the
 * stage that routes parallel edges.
 */
public abstract class AbstractLayouter2 implements LayoutStage {
	private LabelLayouter labelLayouter = new LabelLayoutDecorator();
	private boolean labelLayouterEnabled = true;
	private LayoutStage componentStage;
	private boolean componentStageEnabled = true;
	private AbstractLayouter parallelEdgeLayouter = new ParallelEdgeLayouter();
	private boolean parallelEdgeLayouterEnabled = true;
	private boolean layoutUsesGraph = true;

	/**
	 * The algorithm's own layout of the graph.
	 */
	protected abstract void doLayoutCore(GraphLayoutBase graph);

	/**
	 * True if the algorithm's own part can lay out the graph.
	 */
	protected abstract boolean canLayoutCore(GraphLayoutBase graph);

	public boolean canLayout(GraphLayoutBase graph) {
		return canLayoutCore(graph);
	}

	public void doLayout(GraphLayoutBase graph) {
		LayoutStage core = new LayoutStage() {
			public boolean canLayout(GraphLayoutBase g) {
				return canLayoutCore(g);
			}

			public void doLayout(GraphLayoutBase g) {
				doLayoutCore(g);
			}
		};
		LayoutStage run = core;
		if (parallelEdgeLayouterEnabled && parallelEdgeLayouter != null) {
			parallelEdgeLayouter.setCoreLayouter(run);
			run = parallelEdgeLayouter;
		}
		if (componentStageEnabled && componentStage instanceof AbstractLayouter) {
			((AbstractLayouter) componentStage).setCoreLayouter(run);
			run = componentStage;
		}
		if (labelLayouterEnabled && labelLayouter instanceof AbstractLayouter) {
			((AbstractLayouter) labelLayouter).setCoreLayouter(run);
			run = labelLayouter;
		} else if (labelLayouterEnabled && labelLayouter instanceof LabelLayoutDecorator) {
			((LabelLayoutDecorator) labelLayouter).setDelegate(run);
			run = labelLayouter;
		}
		run.doLayout(graph);
	}

	public LabelLayouter getLabelLayouter() {
		return labelLayouter;
	}

	public void setLabelLayouter(LabelLayouter labelLayouter) {
		this.labelLayouter = labelLayouter;
	}

	public LabelLayouter getLabelStage() {
		return labelLayouter;
	}

	public void setLabelStage(LabelLayouter labelLayouter) {
		this.labelLayouter = labelLayouter;
	}

	public boolean isLabelLayouterEnabled() {
		return labelLayouterEnabled;
	}

	public void setLabelLayouterEnabled(boolean enabled) {
		this.labelLayouterEnabled = enabled;
	}

	public LayoutStage getComponentStage() {
		return componentStage;
	}

	public void setComponentStage(LayoutStage componentStage) {
		this.componentStage = componentStage;
	}

	public void setComponentStageEnabled(boolean enabled) {
		this.componentStageEnabled = enabled;
	}

	public AbstractLayouter getParallelEdgeLayouter() {
		return parallelEdgeLayouter;
	}

	public boolean isParallelEdgeLayouterEnabled() {
		return parallelEdgeLayouterEnabled;
	}

	public void setParallelEdgeLayouterEnabled(boolean enabled) {
		this.parallelEdgeLayouterEnabled = enabled;
	}

	/**
	 * Whether the algorithm takes the given graph as it is (true) or may work on a copy.
	 */
	public boolean isLayoutUsesGraph() {
		return layoutUsesGraph;
	}

	public void setLayoutUsesGraph(boolean layoutUsesGraph) {
		this.layoutUsesGraph = layoutUsesGraph;
	}
}
