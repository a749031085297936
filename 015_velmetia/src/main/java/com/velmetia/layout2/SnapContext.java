package com.velmetia.layout2;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.graph.Edge;

/**
 * The space between two layers in which the node placer puts the horizontal borders of the groups:
 * it knows which groups start or end there, where their borders go, and takes the segments and
 * the order constraints between groups and edges that the groups report.
 */
interface SnapContext {

	/** The horizontal span of a group. */
	class Span {
		public double start;
		public double end;
	}

	/** A border segment of a group between two x positions. */
	class Segment {
		public double spacing;
		public double offset;
	}

	Envelope getBorder();

	Envelope getOppositeBorder();

	/** Widens the space between the layers by the amount. */
	void extend(double delta);

	boolean contains(LayoutGroup group);

	/** The position of the group's border. */
	double getPosition(LayoutGroup group);

	Span getSpan(LayoutGroup group);

	/** The first group's border goes before the second's, on the given side. */
	void connect(LayoutGroup first, LayoutGroup second, int side);

	void connect(Edge edge, LayoutGroup group, int side);

	void connect(LayoutGroup group, Edge edge, int side);

	Segment addSegment(LayoutGroup group, int kind, double before, double after, double x1,
			boolean atStart1, double x2, boolean atStart2);
}
