package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;

/**
 * A label of a node: its box, the object it shows, and the model that gives its candidate
 * positions.
 */
public interface EdgeInfo extends LayoutElement {

	LabelBox getRoute();

	Object getValue();

	void setValue(Object value);

	NodeLabelPlacer getOwner();

	default LabelBox getBounds() {
		return getRoute();
	}

	default LabelBox getLabelGeometry() {
		return getRoute();
	}

	/**
	 * The axis-parallel rectangle that holds the label.
	 */
	default Rectangle2 getBox() {
		return getRoute().getBounds();
	}

	default Rectangle2 box() {
		return getBox();
	}

	default Size2 getSize() {
		return new Size2(getRoute().getWidth(), getRoute().getHeight());
	}

	default Object getUserObject() {
		return getValue();
	}

	default void setUserObject(Object value) {
		setValue(value);
	}

	default Object getData() {
		return getValue();
	}

	default void setData(Object value) {
		setValue(value);
	}

	/**
	 * The box of the label.
	 */
	default LabelBox getLabel() {
		return getRoute();
	}

	default NodeLabelPlacer getPlacer() {
		return getOwner();
	}

	default NodeLabelPlacer getNodeLabelModel() {
		return getOwner();
	}

	default NodeLabelPlacer getLabelPlacer() {
		return getOwner();
	}
}
