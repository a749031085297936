package com.velmetia.obf.figures;

/**
 * A gradient-filled pane that stacks the compartments of a class diagram node figure.
 */
public class CompartmentFigure extends GradientFigure implements ContentFigureProvider {

}
