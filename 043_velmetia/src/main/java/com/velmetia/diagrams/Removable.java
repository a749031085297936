package com.velmetia.diagrams;

import org.eclipse.emf.ecore.EObject;

/**
 * The model object <b>ObjectBase</b> (EClass "ObjectBase").
 */
public interface Removable extends EObject {
	void removeYou();
}
