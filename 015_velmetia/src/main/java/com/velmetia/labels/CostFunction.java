package com.velmetia.labels;

/**
 * The cost of a label candidate; a labeler prefers the candidate of lower cost among those that
 * overlap equally little.
 */
public interface CostFunction {

	double labelCost(Placement placement);
}
