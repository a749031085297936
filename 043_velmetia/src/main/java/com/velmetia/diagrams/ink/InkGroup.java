package com.velmetia.diagrams.ink;

import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>Compound</b> (EClass "Compound").
 */
public interface InkGroup extends DiagramNode {
	EList<InkPart> getParts();
	String getAssociatedPart();
	void setAssociatedPart(String value);
	DiagramObject getSource();
	void setSource(DiagramObject value);
}
