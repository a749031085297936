package com.velmetia.obf.layout;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayoutDecorator;

/**
 * A layouter's label stage as a stage with a core: the labels keep their places at their nodes
 * and edges while the core runs. The mode bits 32 and 64 have the node and the edge labels taken
 * anew from the final drawing.
 */
public class LabelingStage extends AbstractLayouter {
	public static final byte UPDATE_NODE_LABELS = 32;
	public static final byte UPDATE_EDGE_LABELS = 64;
	private final LabelLayoutDecorator labels = new LabelLayoutDecorator();

	public void setMode(byte mode) {
		labels.setNodeLabelUpdate((mode & UPDATE_NODE_LABELS) != 0);
		labels.setEdgeLabelUpdate((mode & UPDATE_EDGE_LABELS) != 0);
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return true;
	}

	public void doLayout(GraphLayoutBase graph) {
		labels.setDelegate(getCoreLayouter());
		labels.doLayout(graph);
	}
}
