package com.velmetia.labeling;

import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.Placement;
import com.velmetia.obf.geometry.LabelBox;

/**
 * A candidate position of a node label: the box the label takes there, the model parameter that
 * describes the position, the label, and whether it is the model's default position.
 */
public class NodeLabelPlacement implements Placement {
	private final LabelBox bounds;
	private final Object parameter;
	private final EdgeInfo owner;
	private final boolean isDefault;

	public NodeLabelPlacement(LabelBox bounds, Object parameter, EdgeInfo owner, boolean isDefault) {
		this.bounds = bounds;
		this.parameter = parameter;
		this.owner = owner;
		this.isDefault = isDefault;
	}

	public LabelBox getBounds() {
		return bounds;
	}

	public Object getParameter() {
		return parameter;
	}

	public EdgeInfo getOwner() {
		return owner;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
