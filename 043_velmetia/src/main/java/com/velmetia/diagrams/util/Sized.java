package com.velmetia.diagrams.util;

import com.velmetia.diagrams.Removable;

/**
 * The model object <b>Dimension</b> (EClass "Dimension").
 */
public interface Sized extends Removable {
	double getHeight();
	void setHeight(double value);
	double getWidth();
	void setWidth(double value);
}
