package com.velmetia.diagrams.ink;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.util.Located;
import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>Ink</b> (EClass "Ink").
 */
public interface InkPart extends DiagramObject {
	EList<Located> getPoints();
	InkGroup getGroup();
	void setGroup(InkGroup value);
}
