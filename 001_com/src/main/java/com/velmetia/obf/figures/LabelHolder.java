/*
 * Gives access to a figure's name label.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.Label;

/**
 * allows accessing label
 */
public interface LabelHolder {
	
	public Label getNameLabel();
	
}
