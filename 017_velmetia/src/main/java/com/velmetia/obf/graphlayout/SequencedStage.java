package com.velmetia.obf.graphlayout;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stages around a core layouter: each stage gets the next one as its core layouter, and the
 * last stage gets the core. A stage that takes no core layouter runs before the ones after it.
 */
public class SequencedStage implements LayoutStage {
	private final List<LayoutStage> stages;
	private final LayoutStage core;

	public SequencedStage(List<? extends LayoutStage> stages, LayoutStage core) {
		this.stages = new ArrayList<LayoutStage>(stages);
		this.core = core;
	}

	public SequencedStage(LayoutStage stage, LayoutStage core) {
		this(Arrays.asList(stage), core);
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return chain().canLayout(graph);
	}

	public void doLayout(GraphLayoutBase graph) {
		chain().doLayout(graph);
	}

	private LayoutStage chain() {
		LayoutStage inner = core;
		for (int i = stages.size() - 1; i >= 0; i--) {
			final LayoutStage stage = stages.get(i);
			if (stage instanceof AbstractLayouter) {
				((AbstractLayouter) stage).setCoreLayouter(inner);
				inner = stage;
			} else {
				final LayoutStage rest = inner;
				inner = new LayoutStage() {
					public boolean canLayout(GraphLayoutBase graph) {
						return stage.canLayout(graph) && (rest == null || rest.canLayout(graph));
					}

					public void doLayout(GraphLayoutBase graph) {
						stage.doLayout(graph);
						if (rest != null) {
							rest.doLayout(graph);
						}
					}
				};
			}
		}
		return inner;
	}
}
