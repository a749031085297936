/*
 * Collection counterpart of StereotypeFieldHandler: every operation first maps the given element
 * to its stereotype application and then works on the EList the delegate reads from that
 * application.
 */
package com.velmetia.obf.jz;

import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.ecore.EcoreCollectionFeatureHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

/**
 * Collection variant that sends each operation to the collection held by the stereotype
 * application. The delegate must be an EcoreCollectionFeatureHandler.
 */
public class StereotypeCollectionFieldHandler extends StereotypeFieldHandler
		implements CollectionFieldHandler {

	public StereotypeCollectionFieldHandler(FieldHandler delegate) {
		super(delegate);
	}

	/* Overridden. */
    public void add(Object annotatedObject, Object item)
    		throws UnsupportedOperationException {
    	// Adding applies the stereotype on demand when it is missing.
    	Collection collection = collectionOf(annotatedObject, true);
    	collection.add(item);
    }

	/* Overridden. */
    public void alter(Object annotatedObject, Object collection, Object item, Object newValue)
            throws UnsupportedOperationException, InvocationException {
    	Collection coll = collectionOf(annotatedObject, true);
    	// Replaces item by newValue in place; a null item makes this a plain add, and a null
    	// newValue makes it a plain remove.
    	if (item != null)
    		coll.remove(item);
    	if (newValue != null)
    		coll.add(newValue);
    }

    /* Overridden. */
    public boolean contains(Object collection, Object annotatedObject) {
    	// The first argument is the element and the second is the value looked for; an element
    	// without the application contains nothing.
    	Collection coll = collectionOf(collection, false);
    	return coll.contains(annotatedObject);
    }

	/* Overridden. */
    public Collection getCollection(Object collection)
            throws UnsupportedOperationException {
    	return collectionOf(collection, true);
    }

    private Collection collectionOf(Object collection, boolean mandatory) {
		EObject stereotype = findStereotypeApplication((EObject) collection, mandatory);
    	// Mandatory callers (add, alter, getCollection) get a StereotypeException here; read-only
    	// callers see an empty set, so size is 0, iteration is empty and remove does nothing.
    	if (stereotype == null)
    		if (mandatory)
    			throw new StereotypeException("Cannot apply stereotype.");
    		else
    			return Collections.emptySet();
    	// The cast holds only for EcoreCollectionFeatureHandler delegates; getEList reads the list
    	// from the application, not from the base element.
    	EcoreCollectionFeatureHandler handler = (EcoreCollectionFeatureHandler)delegate;
    	return handler.getEList(stereotype);
    }

	/* Overridden. */
    public Iterator iterator(Object collection) {
    	Collection coll = collectionOf(collection, false);
    	return coll.iterator();
    }

    /* Overridden. */
    public void remove(Object collection, Object annotatedObject)
            throws UnsupportedOperationException {
    	Collection coll = collectionOf(collection, false);
    	coll.remove(annotatedObject);
    }

    /* Overridden. */
    public int size(Object collection) {
    	Collection coll = collectionOf(collection, false);
    	return coll.size();
    }
}
