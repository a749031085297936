package com.velmetia.labels;

import com.velmetia.obf.geometry.Point;

/**
 * The path of an edge: its bends in order, and the offsets of its two ends from the centers of
 * its source and target nodes.
 */
public interface EdgeLayout {

	int size();

	Point getPoint(int i);

	void setPoint(int i, double x, double y);

	void addPoint(double x, double y);

	void clearPoints();

	Point getStart();

	Point getEnd();

	void setStart(Point p);

	void setEnd(Point p);

	// ---- the same operations under the other names

	default int pointCount() {
		return size();
	}

	default int getBendCount() {
		return size();
	}

	default int bendCount() {
		return size();
	}

	default Point get(int i) {
		return getPoint(i);
	}

	default Point pointAt(int i) {
		return getPoint(i);
	}

	default Point getBend(int i) {
		return getPoint(i);
	}

	default void set(int i, double x, double y) {
		setPoint(i, x, y);
	}

	default void add(double x, double y) {
		addPoint(x, y);
	}

	default void addBend(double x, double y) {
		addPoint(x, y);
	}

	default void addBend(Point p) {
		addPoint(p.x, p.y);
	}

	default void clear() {
		clearPoints();
	}

	/**
	 * Puts a bend before the others.
	 */
	default void addFirst(Point p) {
		Point[] old = new Point[size()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getPoint(i);
		}
		clearPoints();
		addPoint(p.x, p.y);
		for (int i = 0; i < old.length; i++) {
			addPoint(old[i].x, old[i].y);
		}
	}

	/**
	 * Puts a bend after the others.
	 */
	default void addLast(Point p) {
		addPoint(p.x, p.y);
	}

	default Point getSourceOffset() {
		return getStart();
	}

	default Point getTargetOffset() {
		return getEnd();
	}

	default void setSourceOffset(Point p) {
		setStart(p);
	}

	default void setTargetOffset(Point p) {
		setEnd(p);
	}

	default Point getFirstPoint() {
		return getStart();
	}

	default Point getLastPoint() {
		return getEnd();
	}

	default Point firstPoint() {
		return getStart();
	}

	default Point lastPoint() {
		return getEnd();
	}

	default Point getSourcePoint() {
		return getStart();
	}

	default Point getTargetPoint() {
		return getEnd();
	}

	default void setSourcePoint(Point p) {
		setStart(p);
	}

	default void setTargetPoint(Point p) {
		setEnd(p);
	}
}
