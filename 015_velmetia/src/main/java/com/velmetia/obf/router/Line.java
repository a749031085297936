package com.velmetia.obf.router;

import com.velmetia.obf.geometry.Rectangle;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Point;

/**
 * A straight segment of a bus: a track or a backbone.
 */
class Line extends LineSegment {

	Line(Point start, Point end) {
		super(start, end);
	}

	Line(double x1, double y1, double x2, double y2) {
		this(new Point(x1, y1), new Point(x2, y2));
	}

	Rectangle bounds() {
		return new Rectangle(Math.min(getX1(), getX2()), Math.min(getY1(), getY2()), Math.abs(getX2() - getX1()), Math.abs(getY2() - getY1()));
	}
}
