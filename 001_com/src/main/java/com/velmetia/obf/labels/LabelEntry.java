package com.velmetia.obf.labels;

import com.velmetia.diagrams.util.Rectangle;

/**
 * One label of a {@link LabelProvider2}: the label's part, its bounds and where it sits on its
 * element.
 */
public class LabelEntry<T> {

	public enum LabelPosition {
		SOURCE, MIDDLE, TARGET
	}

	private final T label;
	private final Rectangle bounds;
	private final LabelPosition position;

	public LabelEntry(T label, Rectangle bounds, LabelPosition position) {
		this.label = label;
		this.bounds = bounds;
		this.position = position;
	}

	public T getLabel() {
		return label;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public LabelPosition getPosition() {
		return position;
	}
}
