package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;

/**
 * A label of an edge: its box, the object it shows, the model that gives its candidate positions,
 * and its preferred placement flags.
 */
public interface Bond extends LayoutElement {

	LabelBox getRoute();

	Object getValue();

	void setValue(Object value);

	EdgeLabelPlacer getOwner();

	/**
	 * The preferred placement flags.
	 */
	byte getSecondRoute();

	default LabelBox getBounds() {
		return getRoute();
	}

	default LabelBox getLabelBounds() {
		return getRoute();
	}

	default LabelBox getLabelGeometry() {
		return getRoute();
	}

	default LabelBox getLine() {
		return getRoute();
	}

	default Rectangle2 getBox() {
		return getRoute().getBounds();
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

	/**
	 * The box of the label.
	 */
	default LabelBox getLabel() {
		return getRoute();
	}

	default void setData(Object value) {
		setValue(value);
	}

	default EdgeLabelPlacer getEdgeLabelModel() {
		return getOwner();
	}

	default EdgeLabelPlacer getPlacer() {
		return getOwner();
	}

	default EdgeLabelPlacer getLabeler() {
		return getOwner();
	}

	default byte getPreferredPlacement() {
		return getSecondRoute();
	}

	default byte getStyle() {
		return getSecondRoute();
	}

	default byte getPlacementFlags() {
		return getSecondRoute();
	}
}
