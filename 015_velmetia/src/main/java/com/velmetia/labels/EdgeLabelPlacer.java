package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.graph.EdgeList2;

/**
 * The model of the positions an edge label may take. A position is described by a parameter
 * object of the model.
 */
public interface EdgeLabelPlacer {

	/**
	 * The parameter of the position a label takes when nothing else is known.
	 */
	Object getDefaultPosition();

	/**
	 * The parameter of the allowed position that comes closest to the given label box.
	 */
	Object createModelParameter(LabelBox bounds, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox);

	/**
	 * The box of a label of the given size at the position the parameter describes.
	 */
	LabelBox getLabelPlacement(Size2 size, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox, Object parameter);

	/**
	 * The candidate positions of the label.
	 */
	EdgeList2 getLabelCandidates(Bond label, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox);

	default LabelBox place(Size2 size, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox, Object parameter) {
		return getLabelPlacement(size, edgeLayout, sourceBox, targetBox, parameter);
	}

	default Object computeLabelPoint(LabelBox bounds, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox) {
		return createModelParameter(bounds, edgeLayout, sourceBox, targetBox);
	}
}
