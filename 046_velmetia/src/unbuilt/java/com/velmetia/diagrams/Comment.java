/*
 * An EObject holding a body string, linked to a Decoration and to an owning Element2.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.ecore.EObject;

public interface Comment extends EObject
{
	String getBody();
	void setBody(String value);
	Decoration getDecoration();
	void setDecoration(Decoration value);
	Element2 getOwner();
	void setOwner(Element2 value);
}
