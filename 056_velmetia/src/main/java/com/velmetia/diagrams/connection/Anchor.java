/*
 * Pairs a rectangle with an optional owning element and an optional side marker for source, target
 * or center. The element and side stay null when the shorter constructors are used, and no field
 * changes after construction.
 */
package com.velmetia.diagrams.connection;

import com.velmetia.diagrams.util.Rectangle;

public class Anchor<T> {

	public enum AnchorSide {
		SOURCE, TARGET, CENTER
	}

	private final T element;
	private final Rectangle point;
	private final AnchorSide side;

	public Anchor(Rectangle point) {
		this(null, point);
	}

	public Anchor(T element, Rectangle point) {
		this(element, point, null);
	}

	public Anchor(T element, Rectangle point, AnchorSide side) {
		this.element = element;
		this.point = point;
		this.side = side;
	}

	public T getElement() {
		return element;
	}

	public AnchorSide getSide() {
		return side;
	}

	public Rectangle getPoint() {
		return point;
	}

}
