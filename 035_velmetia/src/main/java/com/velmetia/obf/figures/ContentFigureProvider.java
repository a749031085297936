package com.velmetia.obf.figures;

/**
 * The content pane of a class diagram node figure: the styled body that holds the node's
 * compartments (see {@link BaseNodeFigure#createContentPane()}).
 */
public interface ContentFigureProvider extends StyledFigure {

}
