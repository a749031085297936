package com.velmetia.diagrams.util;

import com.velmetia.diagrams.Removable;

/**
 * The model object <b>Color</b>.
 */
public interface Color extends Removable {
	int getBlue();
	void setBlue(int value);
	int getGreen();
	void setGreen(int value);
	int getRed();
	void setRed(int value);
}
