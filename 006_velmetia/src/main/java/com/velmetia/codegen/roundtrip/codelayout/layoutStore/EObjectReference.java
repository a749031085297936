package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EObject;

/**
 * An item which references an EObject
 */
public interface EObjectReference extends LayoutItem {
	
	/**
	 * Feature ID 0, shared with IndexedReference, which adds an index.
	 */
	EObject getEObject();
	

	void setEObject(EObject value);
	
}
