/*
 * Any model object that owns at most one SymbolNode, which is read and replaced through this
 * getter and setter pair.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EObject;

public interface NodeOwner extends EObject {
	
	SymbolNode getOwnedNode();


	void setOwnedNode(SymbolNode value);
	
}
