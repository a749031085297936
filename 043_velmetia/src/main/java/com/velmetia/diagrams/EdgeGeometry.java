package com.velmetia.diagrams;


/**
 * The model object <b>BendpointVisual</b> (EClass "BendpointVisual").
 */
public interface EdgeGeometry extends DiagramObject {
	EdgeElement getEdge();
	void setEdge(EdgeElement value);
	int getSourceX();
	void setSourceX(int value);
	int getSourceY();
	void setSourceY(int value);
	int getTargetX();
	void setTargetX(int value);
	int getTargetY();
	void setTargetY(int value);
}
