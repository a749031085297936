/*
 * Top of the layout model, holding a root SymbolNode, a list of FileEntry objects, a general list
 * of EObject children and three settable numbers.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Document extends EObject {
	
	SymbolNode getRoot();
	
	
	void setRoot(SymbolNode value);
	
	
	EList<FileEntry> getFiles();


	/**
	 * The modification stamp and timestamp are longs, while the version is an int.
	 */
	long getModificationStamp();
	

	void setModificationStamp(long value);


	EList<EObject> getChildren();


	int getVersion();


	void setVersion(int value);


	long getTimestamp();


	void setTimestamp(long value);

}
