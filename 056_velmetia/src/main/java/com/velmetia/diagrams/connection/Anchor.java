package com.velmetia.diagrams.connection;

import com.velmetia.diagrams.util.DiagramBounds;

/**
 * Bounds an anchor sits at, optionally tied to an element and a connection side; both may be null.
 */
public class Anchor<T> {

	public enum AnchorSide {
		SOURCE, TARGET, CENTER
	}

	private final T element;
	private final DiagramBounds point;
	private final AnchorSide side;

	public Anchor(DiagramBounds point) {
		this(null, point);
	}

	public Anchor(T element, DiagramBounds point) {
		this(element, point, null);
	}

	public Anchor(T element, DiagramBounds point, AnchorSide side) {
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

	public DiagramBounds getPoint() {
		return point;
	}

}
