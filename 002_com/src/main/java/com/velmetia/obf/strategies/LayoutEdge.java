package com.velmetia.obf.strategies;

import com.velmetia.repair.strategy.ConstraintStrategy;

/**
 * The constraint strategy registered for a {@link com.velmetia.obf.bindings.ExpressionBinding}: it offers none of
 * the base operations, which throw.
 */
public class LayoutEdge extends ConstraintStrategy {
}
