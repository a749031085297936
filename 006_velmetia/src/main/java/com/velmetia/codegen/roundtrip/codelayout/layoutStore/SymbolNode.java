/*
 * Tree node for symbols, with a list of child nodes, a settable parent link, and a read-only class
 * name, name and start position.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface SymbolNode extends EObject {
	
	EList<SymbolNode> getChildren();


	SymbolNode getParent();
	

	void setParent(SymbolNode value);


	String getClassName();


	String getName();


	int getStart();


}
