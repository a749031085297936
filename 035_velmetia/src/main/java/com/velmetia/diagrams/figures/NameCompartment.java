package com.velmetia.diagrams.figures;

import org.eclipse.draw2d.IFigure;

/**
 * The area of a node figure that shows its name.
 */
public interface NameCompartment extends IFigure {

	/** The figure that lays out the compartment's children: the compartment itself unless it holds one. */
	default IFigure getContentsFigure() {
		return this;
	}
}
