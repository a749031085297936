/*
 * Presents a field handler's value for one DelegatingEObject as an EList, wrapping each element
 * through the owner's wrapValue. Every call reads the field afresh from the owner's delegate, so
 * the list keeps no copy of the elements. The value read is used as an Iterator, so indexed access
 * and counting walk it from the start.
 */
package com.velmetia.obf.featurelists;

import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.QualifiedFieldHandler;
import com.velmetia.obf.dynamic.DelegatingEObject;
import java.util.Collections;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.EList;

public class FieldBackedList <ELEMENT_TYPE_WRAPPER,FEATURE_HANDLER_TYPE extends FieldHandler>
				extends AbstractList
				implements EList {

	private FEATURE_HANDLER_TYPE fieldHandler;
	private DelegatingEObject owner;



	public FieldBackedList(DelegatingEObject owner2, FEATURE_HANDLER_TYPE fieldHandler2) {
		this.owner = owner2;
		this.fieldHandler = fieldHandler2;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ELEMENT_TYPE_WRAPPER get(int index) {
		// Walks from the first element each time, so get(i) takes i+1 steps and a loop over all
		// indices is quadratic; for example, get(5) on three elements throws reporting 3, and a
		// negative index also runs to the end and throws.
		Iterator i = (Iterator) fieldHandler.read(owner.getDelegate());
		int ix=0;
		while (i.hasNext()) {
			Object element = i.next();
			if(index==ix){
				return (ELEMENT_TYPE_WRAPPER)owner.wrapValue(element);
			}
			ix+=1;
		}
		throw new IndexOutOfBoundsException("Index "+index+" is larger than number of elements found: "+ix);
	}

	@Override
	public Iterator<ELEMENT_TYPE_WRAPPER> iterator() {
		try {
			return wrapIterator((Iterator)fieldHandler.read(owner.getDelegate()));
		} catch (UnsupportedOperationException e) {
			Logger.getLogger(FieldBackedList.class.getName()).log(Level.WARNING, "cannot retrieve iterator for reflective field", e);
			return Collections.emptyIterator();
		}
	}

	@SuppressWarnings("unchecked")
	private Iterator<ELEMENT_TYPE_WRAPPER> wrapIterator(Iterator iterator) {
		return (Iterator<ELEMENT_TYPE_WRAPPER>) new WrappingIterator(iterator);
	}
	private class WrappingIterator
					implements Iterator {
		private final Iterator delegate;
		public WrappingIterator(Iterator delegate) {
			this.delegate=delegate;
		}
		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}
		@Override
		public ELEMENT_TYPE_WRAPPER next() {
			// Elements are wrapped lazily as they are returned, and remove acts on the underlying
			// iterator.
			return (ELEMENT_TYPE_WRAPPER) owner.wrapValue(delegate.next());
		}
		@Override
		public void remove() {
			delegate.remove();
		}
	}
	/**
	 * If the fieldHandler does support size queries, use faster operation.
	 * Otherwise, iterate over the entire collection.
	 */
	public int size() {
		if(fieldHandler instanceof CollectionFieldHandler){
			try {
				return ((CollectionFieldHandler)fieldHandler).size(owner.getDelegate());
			} catch (UnsupportedOperationException e) {
				// fall back to counting
			}
		} else if(fieldHandler instanceof QualifiedFieldHandler){
			try {
				return ((QualifiedFieldHandler)fieldHandler).size(owner.getDelegate());
			} catch (UnsupportedOperationException e) {
				// fall back to counting
			}
		}
		// Counting reads the field again and consumes a fresh iterator; unlike iterator(), an
		// UnsupportedOperationException from read is not caught here.
		int s=0;
		Iterator i = (Iterator) fieldHandler.read(owner.getDelegate());
		while (i.hasNext()) {
			i.next();
			s+=1;
		}
		return s;
	}
	@Override
	public void move(int newPosition, Object object) {
		throw new UnsupportedOperationException();

	}
	@Override
	public Object move(int oldPosition, int newPosition) {
		throw new UnsupportedOperationException();
	}



}
