package com.velmetia.diagrams.shapes;

import com.velmetia.diagrams.DiagramNode;

/**
 * The model object <b>RectangleVisual</b> (EClass "RectangleVisual").
 */
public interface Labeled extends DiagramNode {
	String getLabel();
	void setLabel(String value);
}
