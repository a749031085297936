package com.velmetia.obf.curves;

import com.velmetia.labels.Direction;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.util.ValueGetter;

/**
 * Builds the bends of the loops at one node: each loop leaves its start outward, runs around the
 * node's corners from its start side to its end side and comes in to its end. The first loop keeps
 * the node's padding, each further one the gap of the one before further out.
 */
class EnvelopeBuilder {
	static final Object GAP_KEY = "EnvelopeBuilder.GAP_KEY";
	static final Object RIGHT_KEY = "EnvelopeBuilder.RIGHT_KEY";
	static final Object PADDING_KEY = "EnvelopeBuilder.PADDING_KEY";
	static final Object LEFT_KEY = "EnvelopeBuilder.LEFT_KEY";

	private final double horizontalGap;
	private final double verticalGap;

	EnvelopeBuilder(double horizontalGap, double verticalGap) {
		this.horizontalGap = horizontalGap;
		this.verticalGap = verticalGap;
	}

	/**
	 * Sides are 0 north, 1 east, 2 south, 3 west; a loop whose end side is one step counter-
	 * clockwise of its start side passes one corner that way, the others go clockwise.
	 */
	void build(GraphLayoutBase graph, Node node, ListCell cell, ValueGetter sourcePorts, ValueGetter targetPorts,
			Envelope[] envelopes) {
		DataMap2 gaps = graph.getDataProvider(GAP_KEY);
		DataMap2 padding = graph.getDataProvider(PADDING_KEY);
		NodeBox box = graph.getNodeLayout(node);
		double distance = padding != null ? padding.getDouble(node) : horizontalGap;
		for (; cell != null; cell = cell.getNext()) {
			Edge edge = (Edge) cell.getInfo();
			int source = OrthogonalRouter.directionOf((Direction) sourcePorts.get(edge), 2);
			int target = OrthogonalRouter.directionOf((Direction) targetPorts.get(edge), 0);
			EdgeLayout path = graph.getEdgeLayout(edge);
			path.clearPoints();
			addOut(path, box, source, graph.getSourcePoint(edge), distance);
			if (((target - source) & 3) == 3) {
				addCorner(path, box, target, distance);
			} else {
				for (int side = source; side != target; side = (side + 1) & 3) {
					addCorner(path, box, side, distance);
				}
			}
			addOut(path, box, target, graph.getTargetPoint(edge), distance);
			distance += gaps != null ? gaps.getDouble(edge) : verticalGap;
		}
	}

	private static void addOut(EdgeLayout path, NodeBox box, int side, Point port, double distance) {
		switch (side) {
		case 0:
			path.addPoint(port.x, box.getY() - distance);
			break;
		case 1:
			path.addPoint(box.getX() + box.getWidth() + distance, port.y);
			break;
		case 2:
			path.addPoint(port.x, box.getY() + box.getHeight() + distance);
			break;
		default:
			path.addPoint(box.getX() - distance, port.y);
		}
	}

	/**
	 * The corner between the side and the next one clockwise, the distance out on both.
	 */
	private static void addCorner(EdgeLayout path, NodeBox box, int side, double distance) {
		double left = box.getX() - distance;
		double right = box.getX() + box.getWidth() + distance;
		double top = box.getY() - distance;
		double bottom = box.getY() + box.getHeight() + distance;
		switch (side) {
		case 0:
			path.addPoint(right, top);
			break;
		case 1:
			path.addPoint(right, bottom);
			break;
		case 2:
			path.addPoint(left, bottom);
			break;
		default:
			path.addPoint(left, top);
		}
	}
}
