package com.velmetia.obf.figures;

import org.eclipse.draw2d.Label;

/**
 * Figure that provides access to its internal label component to allow for font and alignment manipulation.
 * 
 *
 */
public interface LabelProvider2 {
	/**
	 * Returns the internal label component.
	 */
	public Label getLabel();
}
