/*
 * NodeOwner describing one file by its name, the EObject it refers to, its list of ModuleEntry
 * objects and the LineDelimiter of its text.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface FileEntry extends NodeOwner {
	
	EList<ModuleEntry> getModules();


	EObject getEObject();


	void setEObject(EObject value);


	String getFileName();
	

	void setFileName(String value);


	/**
	 * UNKNOWN here converts to a null codegen delimiter through LineDelimiter.toCodegenDelimiter.
	 */
	LineDelimiter getLineDelimiter();
	

	void setLineDelimiter(LineDelimiter value);
	
}
