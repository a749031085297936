/*
 * Gives typed get and set methods over one dynamic Import object. Each method delegates to a field
 * handler from the shared ImportAccessor. Getters cast whatever the handler reads, so a stored
 * value of another type fails with a ClassCastException. retargetToContainer combines two reads
 * and two writes to point the import at the element that owns its imported feature.
 */
package com.velmetia.codegen.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

//
// Typed access to a dynamic UMLLabProfile::Import object.
//
public class ImportWrapper {
	
	/**
	 * Supplies the cached field handlers; one accessor can serve many wrappers.
	 */
	private final ImportAccessor importAccessor;
	
	private final EObject element;
	
	/**
	 * Package-private, so wrappers come only from ImportAccessor.createImport or wrapImport.
	 */
	ImportWrapper(final EObject els, final ImportAccessor importAccessor) {
		
		this.element = els;
		this.importAccessor = importAccessor;
	}
	
	public String getStaticText() {
		
		return (String)importAccessor.getStaticTextField().read(this.element);
	}
	
	public void setStaticText(final String staticText) {
		
		this.importAccessor.getStaticTextField().alter(this.element, null, null, staticText);
	}
	
	public boolean isStaticImport() {
		
		// Unboxing throws a NullPointerException if the staticImport feature reads as null.
		return (Boolean)this.importAccessor.getStaticImportField().read(this.element);
	}
	
	public void setStaticImport(final boolean staticImport) {
		
		this.importAccessor.getStaticImportField().alter(this.element, null, null, staticImport);
	}
	
	public NamedElement getImportedElement() {
		
		return (NamedElement)this.importAccessor.getImportedElementField().read(this.element);
	}
	
	public void setImportedElement(final NamedElement importedElement) {
		
		this.importAccessor.getImportedElementField().alter(this.element, null, null, importedElement);
	}
	
	public NamedElement getImportedFeature() {
		
		return (NamedElement)this.importAccessor.getImportedFeatureField().read(this.element);
	}
	
	public void setImportedFeature(final NamedElement importedFeature) {
		
		this.importAccessor.getImportedFeatureField().alter(this.element, null, null, importedFeature);
	}
	
	//
	// Makes the container of the imported feature the imported element
	// and the feature's name the static text.
	//
	public void retargetToContainer() {
		
		// Example: if the imported feature is named "size" and is owned by a named class, that
		// class becomes the imported element and "size" the static text. The imported feature
		// itself stays set.
		final NamedElement importedFeature = getImportedFeature();
		if (importedFeature != null) {
			
			final EObject container = importedFeature.eContainer();
			// A null container, or one that is not a NamedElement, leaves the import unchanged.
			if (container instanceof NamedElement) {
				
				setImportedElement((NamedElement)container);
				setStaticText(importedFeature.getName());
			}
		}
	}
	
	public EObject getElement() {
		return this.element;
	}
}
