package com.velmetia.labeling;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.NodeCursor;

import java.awt.geom.Rectangle2D;

/**
 * Checks and helpers that the label models share.
 */
public final class LabelUtils {

	private LabelUtils() {
	}

	/**
	 * True if the box has a coordinate or up vector that is not a finite number, or a negative
	 * width or height.
	 */
	public static boolean isInvalidBounds(LabelBox box) {
		double[] values = { box.getAnchorX(), box.getAnchorY(), box.getWidth(), box.getHeight(), box.getUpX(),
				box.getUpY() };
		for (int i = 0; i < values.length; i++) {
			if (Double.isNaN(values[i]) || Double.isInfinite(values[i])) {
				return true;
			}
		}
		return box.getWidth() < 0 || box.getHeight() < 0;
	}

	/**
	 * Moves the nodes of the cursor by dx, dy, and with them the edges whose both ends are among
	 * them.
	 */
	public static void moveNodes(GraphLayoutBase graph, NodeCursor nodes, double dx, double dy) {
		OrthogonalRouter.moveNodesWithEdges(graph, nodes, dx, dy);
	}

	/**
	 * The smallest rectangle that holds the nodes of the node cursor and the edges of the edge
	 * cursor; a rectangle of negative size if both are empty. The labels are not counted, so the
	 * orientation flag does not change the result.
	 */
	public static Rectangle2D getBoundingBox(GraphLayoutBase graph, NodeCursor nodes, EdgeCursor edges,
			boolean preserveOrientation) {
		return OrthogonalRouter.boundsOfNodesAndEdges(graph, nodes, edges);
	}
}
