package com.velmetia.diagrams;

import com.velmetia.diagrams.ink.InkGroup;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

/**
 * The model object <b>DiagramItem</b> (EClass "DiagramItem").
 */
public interface DiagramObject extends Annotation {
	String getAbstractModelReference();
	void setAbstractModelReference(String value);
	EObject getModelElement();
	void setModelElement(EObject value);
	EMap<String, Diagram> getVisualAttributeProperties();
	VisualStyle getStyle();
	void setStyle(VisualStyle value);
	EList<InkGroup> getDisplayedBy();
	boolean isDirected();
	boolean baseComputeVisibility();
}
