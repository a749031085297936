/*
 * Base contract for diagram elements: validity and hidden checks, a settable name, a reference to
 * any EObject, Decoration annotations keyed by strings, a settable style, and a list of ink
 * strokes.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

import com.velmetia.diagrams.ink.InkStroke;

public interface Element2 extends ModelElement
{
	boolean isValid();
	String getName2();
	void setElementName(String value);
	EObject getReference();
	void setReference(EObject value);
	EMap<String, Decoration> getAnnotations();
	StyledElement getStyle();
	void setStyle(StyledElement value);
	EList<InkStroke> getInkStrokes();
	boolean isHidden();
}
