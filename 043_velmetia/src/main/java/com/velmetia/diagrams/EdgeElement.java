package com.velmetia.diagrams;

import com.velmetia.diagrams.util.Located;
import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>DiagramEdge</b> (EClass "DiagramEdge").
 */
public interface EdgeElement extends DiagramObject {
	EList<EdgeGeometry> getGeometries();
	Located getLineStyle();
	void setLineStyle(Located value);
	Located getSourceStyle();
	void setSourceStyle(Located value);
	Located getTargetStyle();
	void setTargetStyle(Located value);
	Located getRouteStyle();
	void setRouteStyle(Located value);
	DiagramGraph getDiagram();
	void setDiagram(DiagramGraph value);
}
