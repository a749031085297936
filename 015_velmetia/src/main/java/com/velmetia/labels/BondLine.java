package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;

/**
 * A candidate position of an edge label: the box the label takes there, the model parameter that
 * describes the position, the label, and whether it is the model's default position.
 */
public class BondLine {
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

	public LabelBox getBounds() {
		return bounds;
	}

	/**
	 * The model parameter of the position.
	 */
	public Object getValue() {
		return value;
	}

	public Bond getOwner() {
		return owner;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
