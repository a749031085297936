package com.velmetia.diagrams.util;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.Removable;

/**
 * The model object <b>ModelLocator</b> (EClass "ModelLocator").
 */
public interface Positioned extends Removable {
	DiagramGraph getOwner();
	void setOwner(DiagramGraph value);
	String getLocation();
	void setLocation(String value);
}
