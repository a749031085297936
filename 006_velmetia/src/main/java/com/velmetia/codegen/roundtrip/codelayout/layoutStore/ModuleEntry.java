/*
 * Ties one settable EObject to an EMF list of GroupEntry objects; FileEntry keeps these in its
 * modules list.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ModuleEntry extends EObject {
	
	EObject getEObject();


	void setEObject(EObject value);
	

	EList<GroupEntry> getGroups();

}
