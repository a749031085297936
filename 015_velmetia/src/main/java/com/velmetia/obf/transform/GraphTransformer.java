package com.velmetia.obf.transform;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.NodeCursor;

/**
 * Moves or turns a whole drawing: its nodes and the bends of its edges. Operation 2 turns it about
 * the origin by the rotation angle, in degrees.
 */
public class GraphTransformer implements LayoutStage {
	public static final int ROTATE = 2;
	private int operation;
	private double rotationAngle;

	/** Moves every node and bend by dx, dy. */
	public static void translate(GraphLayoutBase graph, double dx, double dy) {
		OrthogonalRouter.moveNodesBy(graph, graph.nodes(), dx, dy);
		OrthogonalRouter.moveEdgesBy(graph, graph.edges(), dx, dy);
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public void setRotationAngle(double degrees) {
		this.rotationAngle = degrees;
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return true;
	}

	public void doLayout(GraphLayoutBase graph) {
		if (operation != ROTATE) {
			return;
		}
		double a = Math.toRadians(rotationAngle);
		double cos = Math.cos(a), sin = Math.sin(a);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			double x = graph.getCenterX(nc.node()), y = graph.getCenterY(nc.node());
			graph.setCenter(nc.node(), x * cos - y * sin, x * sin + y * cos);
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			EdgeLayout el = graph.edgePath(ec.edge());
			for (int i = 0; i < el.size(); i++) {
				Point p = el.getPoint(i);
				el.setPoint(i, p.x * cos - p.y * sin, p.x * sin + p.y * cos);
			}
			Point s = graph.getSourcePortOffset(ec.edge()), t = graph.getTargetPortOffset(ec.edge());
			graph.setSourcePortOffset(ec.edge(), new Point(s.x * cos - s.y * sin, s.x * sin + s.y * cos));
			graph.setTargetPortOffset(ec.edge(), new Point(t.x * cos - t.y * sin, t.x * sin + t.y * cos));
		}
	}
}
