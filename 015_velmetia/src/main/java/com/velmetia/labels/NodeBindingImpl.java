package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;

/**
 * A node label held in fields.
 */
public class NodeBindingImpl implements EdgeInfo {
	private LabelBox route;
	private Object value;
	private NodeLabelPlacer owner;

	public LabelBox getRoute() {
		return route;
	}

	public void setRoute(LabelBox route) {
		this.route = route;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public NodeLabelPlacer getOwner() {
		return owner;
	}

	public void setOwner(NodeLabelPlacer owner) {
		this.owner = owner;
	}
}
