/*
 * EObjectReference that adds an int index, which is set alongside the referenced EObject.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

public interface IndexedReference extends EObjectReference {
	
	int getIndex();
	

	void setIndex(int value);
	
}
