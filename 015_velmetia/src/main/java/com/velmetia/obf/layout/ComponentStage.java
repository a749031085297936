package com.velmetia.obf.layout;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.util.ContourGroup;

import java.awt.geom.Rectangle2D;

/**
 * Runs the core layouter on each connected component of the graph alone. Style 1 then puts the
 * components in a row, left to right and spacing apart, their tops in line; style 0 leaves them
 * where the core put them.
 */
public class ComponentStage extends AbstractLayouter {
	public static final byte STYLE_NONE = 0;
	public static final byte STYLE_ROW = 1;
	private byte style = STYLE_ROW;
	private double spacing = 20;

	public void setStyle(byte style) {
		this.style = style;
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return true;
	}

	public void doLayout(GraphLayoutBase graph) {
		NodeList[] components = ComponentCounter.components(graph);
		if (components.length < 2) {
			doLayoutCore(graph);
			return;
		}
		for (int i = 0; i < components.length; i++) {
			ContourGroup hidden = new ContourGroup(graph);
			for (int j = 0; j < components.length; j++) {
				if (j != i) {
					hidden.hideNodes(components[j]);
				}
			}
			doLayoutCore(graph);
			hidden.unhideAll();
		}
		if (style != STYLE_ROW) {
			return;
		}
		double x = 0;
		for (int i = 0; i < components.length; i++) {
			Rectangle2D box = OrthogonalRouter.nodeBounds(graph, components[i].nodes());
			NodeCursor nc = components[i].nodes();
			OrthogonalRouter.moveNodesWithEdges(graph, nc, x - box.getX(), -box.getY());
			x += box.getWidth() + spacing;
		}
	}
}
