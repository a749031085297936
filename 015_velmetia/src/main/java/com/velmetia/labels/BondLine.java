package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;

/**
 * A candidate position of an edge label: the box the label takes there, the model parameter that
 * describes the position, the label, and whether it is the model's default position.
 */
public class BondLine implements Placement {
	private final LabelBox bounds;
	private final Object value;
	private final Bond owner;
	private final boolean isDefault;

	public BondLine(LabelBox bounds, Object value, Bond owner, boolean isDefault) {
		this.bounds = bounds;
		this.value = value;
		this.owner = owner;
		this.isDefault = isDefault;
	}

	public BondLine(LabelBox bounds, Object value, Bond owner) {
		this(bounds, value, owner, false);
	}

	/**
	 * The candidate whose unrotated box has its top left corner at the given location.
	 */
	public BondLine(Point location, Size2 size, Object value, Bond owner, boolean isDefault) {
		this(new LabelBox(new Rectangle2(location.x, location.y, size.width, size.height)), value, owner, isDefault);
	}

	public LabelBox getBounds() {
		return bounds;
	}

	/**
	 * The model parameter of the position.
	 */
	public Object getValue() {
		return value;
	}

	public Object getParameter() {
		return value;
	}

	public Bond getOwner() {
		return owner;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
