/*
 * Creates and wraps dynamic UMLLabProfile::Import objects through handlers found by name in the
 * registry's feature access module. The class handler is looked up on first use and kept in a
 * field. So is one field handler for each of the four features: static text, static flag, imported
 * element and imported feature. A successful lookup is therefore not repeated on the same
 * instance. createImport makes a new instance from the class handler and fills all four features
 * through an ImportWrapper. That wrapper calls back into this class for its field handlers.
 */
package com.velmetia.codegen.util;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.registry.ModelRegistry;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

//
// Looks up the UMLLabProfile::Import class and its fields.
//
public class ImportAccessor {
	
	/**
	 * Feature names passed to getField; each must match a feature of the Import class, or its
	 * getter throws.
	 */
	private static final String STATIC_TEXT_FEATURE = "staticText";
	private static final String STATIC_IMPORT_FEATURE = "staticImport";
	private static final String IMPORTED_ELEMENT_FEATURE = "importedElement";
	private static final String IMPORTED_FEATURE_FEATURE = "importedFeature";

	private final FeatureAccessModule featureAccessModule;
	
	private ClassHandler importClassHandler;
	
	private FieldHandler staticTextField;
	private FieldHandler staticImportField;
	private FieldHandler importedElementField;
	private FieldHandler importedFeatureField;
	
	public ImportAccessor() {
		
		this.featureAccessModule = ModelRegistry.getInstance().getFeatureAccessModule();
	}
	
	public ClassHandler getImportClassHandler() {
		
		// A ClassNotFoundException is rethrown unchecked and the field stays null, so a later call
		// retries the lookup.
		if (this.importClassHandler == null) {
			
			try {
				
				this.importClassHandler = this.featureAccessModule.getClassHandler("UMLLabProfile::Import");
				
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return this.importClassHandler;
	}
	
	public FieldHandler getStaticTextField() {
		
		if (this.staticTextField == null) {
			
			try {
				
				// Each field getter goes through getImportClassHandler, so the class is always
				// resolved before any of its fields.
				this.staticTextField = getImportClassHandler().getField(STATIC_TEXT_FEATURE);
				
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
		return this.staticTextField;
	}

	public FieldHandler getStaticImportField() {
		
		if (this.staticImportField == null) {
			
			try {
				
				this.staticImportField = getImportClassHandler().getField(STATIC_IMPORT_FEATURE);
				
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
		return this.staticImportField;
	}

	public FieldHandler getImportedElementField() {
		
		if (this.importedElementField == null) {
			
			try {
				
				this.importedElementField = getImportClassHandler().getField(IMPORTED_ELEMENT_FEATURE);
				
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
		return this.importedElementField;
	}

	public FieldHandler getImportedFeatureField() {
		
		if (this.importedFeatureField == null) {
			
			try {
				
				this.importedFeatureField = getImportClassHandler().getField(IMPORTED_FEATURE_FEATURE);
				
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
		return this.importedFeatureField;
	}

	public ImportWrapper createImport(NamedElement importedElement, NamedElement importedFeature, String staticText, boolean staticImport) {
		
		try {
			
			// The cast to EObject is needed because ImportWrapper reads and writes its features on
			// an EObject.
			final ImportWrapper newImport = wrapImport((EObject)getImportClassHandler().newInstance());
			// All four features are written in turn, and each value, including a null reference,
			// is passed straight to its field handler.
			newImport.setImportedElement(importedElement);
			newImport.setImportedFeature(importedFeature);
			newImport.setStaticText(staticText);
			newImport.setStaticImport(staticImport);
			
			return newImport;
			
		} catch (Exception e) {
			
			// Any exception from instantiation or from the four setters, checked or not, is
			// wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	public ImportWrapper wrapImport(EObject imports) {

		// No type check is made here; an object that is not an Import fails only when a feature is
		// read or written.
		return new ImportWrapper(imports, this);
	}
}
