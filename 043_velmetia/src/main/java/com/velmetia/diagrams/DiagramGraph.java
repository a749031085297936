package com.velmetia.diagrams;

import com.velmetia.diagrams.util.Positioned;
import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>Diagram</b> (EClass "Diagram").
 */
public interface DiagramGraph extends TextContainer {
	EList<EdgeElement> getEdges();
	String getName();
	void setName(String value);
	EList<DiagramNode> getNodes();
	EList<Positioned> getLayouts();
}
