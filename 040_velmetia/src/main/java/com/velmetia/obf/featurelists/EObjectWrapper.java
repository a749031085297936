/*
 * Holds an InternalEObject given at construction and offers no methods.
 */
package com.velmetia.obf.featurelists;

import org.eclipse.emf.ecore.InternalEObject;

public class EObjectWrapper {
				
	private final InternalEObject eObject;

	public EObjectWrapper(InternalEObject i){
	this.eObject=i;
	}
	
}
