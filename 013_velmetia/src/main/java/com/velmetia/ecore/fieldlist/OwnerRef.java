/*
 * Holds an InternalEObject owner, set once by the constructor.
 */
package com.velmetia.ecore.fieldlist;

import org.eclipse.emf.ecore.InternalEObject;

public class OwnerRef
{
	private final InternalEObject owner;

	public OwnerRef (InternalEObject owner)
	{
		this.owner = owner;
	}
}
