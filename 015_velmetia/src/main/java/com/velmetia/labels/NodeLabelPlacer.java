package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Size2;

/**
 * The model of the positions a node label may take. A position is described by a parameter
 * object of the model.
 */
public interface NodeLabelPlacer {

	/**
	 * The parameter of the allowed position that comes closest to the given label box.
	 */
	Object createModelParameter(LabelBox bounds, NodeBox nodeBox);

	/**
	 * The box of a label of the given size at the position the parameter describes.
	 */
	LabelBox getLabelPlacement(Size2 size, NodeBox nodeBox, Object parameter);

	default LabelBox place(Size2 size, NodeBox nodeBox, Object parameter) {
		return getLabelPlacement(size, nodeBox, parameter);
	}

	default Object computeLabelPoint(LabelBox bounds, NodeBox nodeBox) {
		return createModelParameter(bounds, nodeBox);
	}
}
