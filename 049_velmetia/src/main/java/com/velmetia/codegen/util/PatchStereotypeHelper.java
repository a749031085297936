/*
 * Resolves and caches handlers for the UMLLabProfile::Patch stereotype class and its patchText and
 * conflicting fields, then applies, reads or removes that stereotype on UML elements. applyPatch
 * reuses an applied stereotype or applies it, then writes the text and conflict flag through a
 * PatchWrapper that is given this helper.
 */
package com.velmetia.codegen.util;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.registry.ModelRegistry;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class PatchStereotypeHelper {
	private static final String PATCH_TEXT_FIELD_NAME = "patchText"; 
	private static final String CONFLICTING_FIELD_NAME = "conflicting"; 
	
	/**
	 * Taken once per helper instance from the registry singleton when the helper is constructed.
	 */
	private final FeatureAccessModule featureAccessModule = ModelRegistry.getInstance().getFeatureAccessModule();
	private ClassHandler patchClassHandler;
	private FieldHandler patchTextField;
	private FieldHandler conflictingField;
	
	public ClassHandler getPatchClassHandler(){
		// Resolved on first call only; a ClassNotFoundException is rethrown unchecked, so a
		// missing profile class fails here rather than at construction.
		if(this.patchClassHandler == null)
			try {
				this.patchClassHandler = this.featureAccessModule
						.getClassHandler("UMLLabProfile::Patch");
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		return this.patchClassHandler;
	}
	
	public FieldHandler getPatchTextField(){
		if(this.patchTextField == null)
			try {
				// Goes through getPatchClassHandler, so asking for a field first resolves and
				// caches the class handler.
				this.patchTextField = getPatchClassHandler().getField(PATCH_TEXT_FIELD_NAME);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		return this.patchTextField;
	}
	
	public FieldHandler getConflictingField(){
		if(this.conflictingField == null)
			try {
				this.conflictingField = getPatchClassHandler().getField(CONFLICTING_FIELD_NAME);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		return this.conflictingField;
	}
	
	public void removePatchStereotype(Element element){
		Stereotype stereotype = element.getAppliedStereotype("UMLLabProfile::Patch");
		// Elements without the stereotype are left unchanged.
		if(stereotype != null){
			element.unapplyStereotype(stereotype);
		}		
	}


	public PatchWrapper applyPatch(Element element, String string, boolean conflicting) {
		Stereotype stereotype = element.getApplicableStereotype("UMLLabProfile::Patch");
		PatchWrapper patchWrapper;
		// When already applied, the stereotype is not applied again; the new text and flag
		// overwrite the old ones.
		if(element.isStereotypeApplied(stereotype)){
			patchWrapper = getAppliedPatch(element);
		} else {
			element.applyStereotype(stereotype);
			patchWrapper = new PatchWrapper(element, this);
		}
		
		patchWrapper.setPatchValue(string);
		patchWrapper.setConflicting(conflicting);
		return patchWrapper;
	}

	public PatchWrapper getAppliedPatch(Element element) {
		Stereotype stereotype = element.getAppliedStereotype("UMLLabProfile::Patch");
		// Returns null when the element does not carry the stereotype.
		return (stereotype != null) ? new PatchWrapper(element, this) : null;
	}

}
