package com.velmetia.diagrams.figures;

import org.eclipse.draw2d.IFigure;

/**
 * The area of a node figure that shows its name.
 */
public interface NameCompartment extends IFigure {
}
