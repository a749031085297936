package com.velmetia.obf.strategies;

import com.velmetia.repair.strategy.ConstraintStrategy;

/**
 * The constraint strategy registered for a {@link com.velmetia.obf.bindings.SlotBinding}: it offers none of
 * the base operations, which throw.
 */
public class LayoutItem extends ConstraintStrategy {
}
