/*
 * Maps draw2d figures and ElementPart models both ways, and finds the model at a point.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

import com.velmetia.diagram.ui.ElementPart;

public interface FigureModelMapper {

  ElementPart findModelAt(Point p);

  IFigure findFigure(ElementPart model);

  ElementPart findModel(IFigure figure);
}
