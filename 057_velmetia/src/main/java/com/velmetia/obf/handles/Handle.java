package com.velmetia.obf.handles;

import com.velmetia.diagrams.util.Located;

/**
 * A selection handle: the part it belongs to, where it stands and which end of its connection it
 * marks.
 */
public class Handle<T> {

	public enum Anchor {
		START, MIDDLE, END
	}

	private final T owner;
	private final Located location;
	private final Anchor anchor;

	public Handle(T owner, Located location, Anchor anchor) {
		this.owner = owner;
		this.location = location;
		this.anchor = anchor;
	}

	public T getOwner() {
		return owner;
	}

	public Located getLocation() {
		return location;
	}

	public Anchor getAnchor() {
		return anchor;
	}
}
