/*
 * Pair of int positions, start and end, each readable and settable; CodeFragment keeps a list of
 * these.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EObject;

public interface TextRange extends EObject {
	
	int getStart();
	

	void setStart(int value);
	

	int getEnd();
	

	void setEnd(int value);
	
}
