package com.velmetia.diagrams.util;

import com.velmetia.diagrams.Removable;

/**
 * The model object <b>Position</b> (EClass "Position").
 */
public interface Located extends Removable {
	double getX();
	void setX(double value);
	double getY();
	void setY(double value);
}
