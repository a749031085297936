package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;

/**
 * An edge label held in fields.
 */
public class EdgeBindingImpl implements Bond {
	private LabelBox route;
	private Object value;
	private EdgeLabelPlacer owner;
	private byte preferredPlacement;

	public LabelBox getRoute() {
		return route;
	}

	public void setRoute(LabelBox route) {
		this.route = route;
	}

	public void setBounds(LabelBox route) {
		this.route = route;
	}

	public void setLabelBounds(LabelBox route) {
		this.route = route;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public EdgeLabelPlacer getOwner() {
		return owner;
	}

	public void setOwner(EdgeLabelPlacer owner) {
		this.owner = owner;
	}

	public void setEdgeLabelModel(EdgeLabelPlacer owner) {
		this.owner = owner;
	}

	public byte getSecondRoute() {
		return preferredPlacement;
	}

	public void setSecondRoute(byte flags) {
		this.preferredPlacement = flags;
	}

	public void setPreferredPlacement(byte flags) {
		this.preferredPlacement = flags;
	}
}
