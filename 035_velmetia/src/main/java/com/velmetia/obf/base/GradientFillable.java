package com.velmetia.obf.base;

/**
 * Marks a figure that takes part in its node's gradient fill. Its implementers name no member of
 * it: the node's fill colours are set on the node figure (see StyledFigure).
 */
public interface GradientFillable {
}
