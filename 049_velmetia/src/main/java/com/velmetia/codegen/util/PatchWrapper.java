/*
 * Gives typed get and set methods for an element's patch text and conflicting flag, using field
 * handlers obtained from a PatchStereotypeHelper. It also gives direct access to the element's
 * UMLLabProfile::Patch stereotype application. Getters cast what the handler reads.
 */
package com.velmetia.codegen.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

//
// Typed access to the patch values of an element.
//
public class PatchWrapper {
	
	private final PatchStereotypeHelper patchAccessor;
	
	private final Element element;

	/**
	 * Package-private; the helper passed in supplies both field handlers.
	 */
	PatchWrapper(final Element element, final PatchStereotypeHelper patchAccessor) {
		
		this.element = element;
		this.patchAccessor = patchAccessor;
	}
	
	public String getPatchValue() {
		return (String)this.patchAccessor.getPatchTextField().read(this.element);
	}
	
	public void setPatchValue(String patchValue) {
		this.patchAccessor.getPatchTextField().alter(this.element, null, null, patchValue);
	}
	
	public boolean isConflicting() {
		// Unboxing throws a NullPointerException if the conflicting value reads as null.
		return (Boolean)this.patchAccessor.getConflictingField().read(this.element);
	}
	
	public void setConflicting(boolean conflictingValue) {
		this.patchAccessor.getConflictingField().alter(this.element, null, null, conflictingValue);
	}
	
	public EObject getPatchApplication() {
		
		final Stereotype s = this.element.getAppliedStereotype("UMLLabProfile::Patch");
		// When the Patch stereotype is not applied, null is returned without asking for a
		// stereotype application.
		if (s != null)
			return this.element.getStereotypeApplication(s);
		return null;
	}
	
	public Element getElement() {
		return this.element;
	}
}
