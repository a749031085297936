/*
 * Handles a many-valued EMF feature by fetching its EList from the owner with eGet and operating
 * on that list directly, so every change lands in the model. alter is the update path: it removes
 * the old value and then either moves the new value to the requested index or appends it.
 */
package com.velmetia.emf;

import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.error.InvocationException;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class EObjectListFieldHandler extends EmfField implements CollectionFieldHandler {

	public EObjectListFieldHandler(ClassHandlerImpl classHandler, EStructuralFeature feature) {
		super(classHandler, feature);
	}

	public void add(Object object, Object arg) throws UnsupportedOperationException {
		EList list = getList(object);
		list.add(arg);
	}

	public boolean contains(Object object, Object arg) {
		EList<?> list = getList(object);
		return list.contains(arg);
	}

	public EList getList(Object object) throws UnsupportedOperationException {
		// The owner must be an EObject whose value for the inherited feature is an EList, or a
		// ClassCastException follows.
		return (EList) ((EObject) object).eGet(feature);
	}

	public Iterator iterator(Object object) {
		EList<?> list = getList(object);
		return list.iterator();
	}

	public void remove(Object object, Object arg) throws UnsupportedOperationException {
		EList<?> list = getList(object);
		list.remove(arg);
	}

	@Override
	public int size(Object object) {
		EList<?> list = getList(object);
		return list.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void alter(Object object, Object key, Object oldValue, Object newValue)
			throws UnsupportedOperationException, InvocationException {
		EList<?> list = getList(object);
		// Removal happens first, so the index lookups below see the list without oldValue.
		if (oldValue != null) {
			list.remove(oldValue);
		}
		if (newValue != null) {
			if (key instanceof Integer) {
				int position = (int) key;
				int oldCurrentPosition = list.indexOf(newValue);
				// A move happens only when newValue is already present at another index and the
				// key is within range; with [a,b,c], key 0 and newValue c, move(0, 2) yields
				// [c,a,b]. Otherwise, for example when newValue is not yet in the list, it is
				// appended at the end whatever the key.
				if (list.contains(newValue) && oldCurrentPosition >= 0 && oldCurrentPosition != position
						&& position < list.size()) {
					((EList) list).move(position, oldCurrentPosition);
				} else {
					((EList) list).add(newValue);
				}
			} else {
				((EList) list).add(newValue);
			}
		}
	}

	public Collection getCollection(Object object) throws UnsupportedOperationException {
		// The live EList is returned, so changes made through it reach the model.
		return getList(object);
	}

}
