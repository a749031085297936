/*
 * Holds a removal of elements from an owner's collection feature so it can be applied later.
 * delete translates the owner and each element through a supplied map, then removes the translated
 * elements from the collection that the handler returns for the translated owner.
 */
package com.velmetia.layout.node;

import com.velmetia.features.CollectionFieldHandler;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * A removal of elements from a collection feature of an owner, applied later
 * to the mapped objects.
 *
 */
public class PendingDeletion {

	private final Set<Object> elements;
	private final EObject owner;
	private final CollectionFieldHandler handler;

	public PendingDeletion(Set<Object> elements, EObject owner, CollectionFieldHandler handler) {
		this.elements = elements;
		this.owner = owner;
		this.handler = handler;
	}

	public void delete(Map<EObject, EObject> copyToOriginalMap) {

		// An owner with no mapping turns the whole removal into a no-op.
		EObject copy = copyToOriginalMap.get(owner);
		if (copy == null) {
			return;
		}

		// EObject elements without a mapping are dropped; any other value is removed as it is.
		Set elems2 = new LinkedHashSet();
		for (Iterator it = elements.iterator(); it.hasNext();) {
			Object elem = it.next();
			if (elem instanceof EObject) {
				EObject cp = copyToOriginalMap.get(elem);
				if (cp != null) {
					elems2.add(cp);
				}
			} else {
				elems2.add(elem);
			}
		}
		Collection coll = handler.getCollection(copy);
		coll.removeAll(elems2);
	}
}
