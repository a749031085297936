/*
 * Reads the nested classifiers that an enumeration holds through the UMLLabProfile::EnumExtension
 * stereotype. The handlers it needs are looked up by name in the registry's feature access module.
 * The class handler and then the field handler are each resolved on first use and cached in a
 * field. getNestedClassifiers runs the chain in order: stereotype check, field lookup, collection
 * read. A failed lookup becomes a RuntimeException.
 */
package com.velmetia.codegen.util;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.obf.registry.ModelRegistry;

import java.util.Collections;
import java.util.List;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Enumeration;

/**
 * Accesses the nested classifiers of an enumeration through the EnumExtension stereotype.
 */
public class EnumNestedClassifiers {
	
	private static final String NESTED_CLASSIFIER_FEATURE = "nestedClassifier";

	/**
	 * Taken from the registry singleton once, in the constructor; every lookup in this class goes
	 * through it.
	 */
	private final FeatureAccessModule featureAccessModule;
	
	private ClassHandler enumExtensionClassHandler;
	
	private FieldHandler nestedClassifierField;

	public EnumNestedClassifiers() {
		
		this.featureAccessModule = ModelRegistry.getInstance().getFeatureAccessModule();
	}
	
	public ClassHandler getEnumExtensionClassHandler() {
		// A ClassNotFoundException is rethrown unchecked and nothing is cached, so the next call
		// tries the lookup again.
		if (this.enumExtensionClassHandler == null) {
			try {
				this.enumExtensionClassHandler = this.featureAccessModule.getClassHandler("UMLLabProfile::EnumExtension");
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return this.enumExtensionClassHandler;
	}
	
	public FieldHandler getNestedClassifierField() {
		if (this.nestedClassifierField == null) {
			try {
				// Goes through getEnumExtensionClassHandler, so calling this first also resolves
				// the class handler.
				this.nestedClassifierField = getEnumExtensionClassHandler().getField(NESTED_CLASSIFIER_FEATURE);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
		return this.nestedClassifierField;
	}
	
	@SuppressWarnings("unchecked")
	public List<Classifier> getNestedClassifiers(final Enumeration anEnumeration, final boolean force) {
		
       // Without the stereotype this returns an immutable empty list. When force is true the field
       // is read even if the stereotype is not applied.
       if (!anEnumeration.isStereotypeApplied(anEnumeration.getApplicableStereotype("UMLLabProfile::EnumExtension")) && !force) {
    	   return Collections.emptyList();
       }
		
		// The cast needs the nestedClassifier handler to be a CollectionFieldHandler; any other
		// handler type gives a ClassCastException.
		return (List<Classifier>) ((CollectionFieldHandler)getNestedClassifierField()).getCollection(anEnumeration);
	}
}
