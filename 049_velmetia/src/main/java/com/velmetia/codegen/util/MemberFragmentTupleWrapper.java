/*
 * Gives typed get and set methods over one dynamic MemberFragmentTuple object, delegating to field
 * handlers from the shared accessor. getTupleObject returns the wrapped tuple itself, while
 * getElement reads its element feature.
 */
package com.velmetia.codegen.util;

import org.eclipse.emf.ecore.EObject;

//
// Typed access to a dynamic UMLLabProfile::MemberFragmentTuple object.
//
public class MemberFragmentTupleWrapper {
	
	private final MemberFragmentTupleAccessor handler;

	private final EObject element;
	
	/**
	 * Package-private, so instances come from MemberFragmentTupleAccessor.
	 */
	MemberFragmentTupleWrapper(EObject els, final MemberFragmentTupleAccessor handler) {
		
		this.element = els;
		this.handler = handler;
	}
	
	public EObject getElement() {
		
		return (EObject)this.handler.getElementField().read(this.element);
	}
	
	public void setElement(EObject element) {
		
		this.handler.getElementField().alter(this.element, null, null, element);
	}
	
	public int getPartId() {
		
		// Unboxing throws a NullPointerException if partId reads as null.
		return (Integer)this.handler.getPartIdField().read(this.element);
	}
	
	public void setPartId(int partId) {
		this.handler.getPartIdField().alter(this.element, null, null, partId);
	}
	
	public EObject getTupleObject() {
		return this.element;
	}
}
