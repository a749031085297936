package com.velmetia.obf.pr;

import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.config.LayoutConfig;

/**
 * Stands in for the orthogonal edge router of the embedded layout library, which the edge layout
 * factories configure and which stands in no part. The nodes stay where they are; the edges are
 * routed by the project's orthogonal router ({@link LayoutConfig}), which routes the edges that
 * the graph marks as selected or included, else all. The settings made through setIncremental, setFlag, setValue and setStyle
 * have no counterpart in the project's router: they are kept and don't change the routes.
 */
public class OrthogonalEdgeLayouter extends AbstractLayouter2 {
	private boolean incremental;
	private boolean flag;
	private int value;
	private byte style;

	public void setIncremental(boolean incremental) {
		this.incremental = incremental;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	protected boolean canLayoutCore(GraphLayoutBase graph) {
		return true;
	}

	protected void doLayoutCore(GraphLayoutBase graph) {
		LayoutConfig router = new LayoutConfig();
		router.setOrthogonalRouting(true);
		router.doLayout(graph);
	}
}
