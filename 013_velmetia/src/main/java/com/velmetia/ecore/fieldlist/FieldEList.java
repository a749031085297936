/*
 * Presents a multi-valued field of the object behind a DelegatingEObject as an EMF list view,
 * reading it fresh through a FieldHandler on every call. The handler's read result is treated as
 * an Iterator, and each element is passed through the delegate's wrapValue before it is handed
 * out. Nothing is cached, so get and the counting path of size walk the elements from the start
 * each time. Moves are rejected with UnsupportedOperationException.
 */
package com.velmetia.ecore.fieldlist;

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

public class FieldEList extends AbstractList implements EList
{
	/**
	 * Supplies both the underlying object handed to the field handler and the wrapping applied to
	 * each element.
	 */
	private DelegatingEObject delegate;
	private FieldHandler fieldHandler;

	public FieldEList (DelegatingEObject delegate, FieldHandler fieldHandler)
	{
		this.delegate = delegate;
		this.fieldHandler = fieldHandler;
	}

	/**
	 * Walks from the first element, counting until the position matches. For example, index 2 on
	 * three elements returns the wrapped third one, while index 5 throws with "found: 3". A
	 * negative index never matches, so it also throws after a full pass.
	 */
	public Object get (int index)
	{
		int i = 0;

		for (Iterator iterator = (Iterator)fieldHandler.read(delegate.getDelegate()); iterator.hasNext();) {
			Object value = iterator.next();

			if (index == i) 
				return delegate.wrapValue(value);

			i++;
		}

		throw new IndexOutOfBoundsException("Index " + index + " is larger " + "than number of elements found: " + i);
	}
	/**
	 * Only UnsupportedOperationException from the read is caught here: it is logged at WARNING and
	 * an empty iterator is returned, so the list looks empty rather than failing. get and size let
	 * the same exception through.
	 */
	public Iterator iterator ()
	{
		try {
			return wrap((Iterator) fieldHandler.read(delegate.getDelegate()));
		}
		catch (UnsupportedOperationException e) {
			Logger.getLogger(FieldEList.class.getName()).log(Level.WARNING, "cannot retrieve iterator for reflective field", e);

			return Collections.emptyIterator();
		}
	}

	/**
	 * next wraps each element on the way out, while remove goes straight to the underlying
	 * iterator, so removal works only if the handler's iterator allows it.
	 */
	private class WrappingIterator implements Iterator
	{
		private final Iterator iterator;

		public WrappingIterator (Iterator iterator)
		{
			this.iterator = iterator;
		}

		public boolean hasNext ()
		{
			return iterator.hasNext();
		}
		public Object next ()
		{
			return delegate.wrapValue(iterator.next());
		}
		public void remove ()
		{
			iterator.remove();
		}
	}

	private Iterator wrap (Iterator iterator)
	{
		return new WrappingIterator(iterator);
	}

	/**
	 * A handler-specific size is tried first. If it throws UnsupportedOperationException, or the
	 * handler is neither kind, the elements are counted by iterating. After a
	 * CollectionFieldHandler fails, the else-if means the qualified branch is never tried.
	 */
	public int size ()
	{
		if (fieldHandler instanceof CollectionFieldHandler) {
			try {
				return ((CollectionFieldHandler)fieldHandler).size(delegate.getDelegate());
			}
			catch (UnsupportedOperationException e) {
				/* fall through */
			}
		}
		else if (fieldHandler instanceof QualifiedFieldHandler) {
			try {
				return ((QualifiedFieldHandler)fieldHandler).size(delegate.getDelegate());
			}
			catch (UnsupportedOperationException e) {
				/* fall through */
			}
		}

		int i = 0;

		for (Iterator iterator = (Iterator)fieldHandler.read(delegate.getDelegate()); iterator.hasNext();) {
			iterator.next();
			i++;
		}

		return i;
	}
	public void move (int n, Object o)
	{
		throw new UnsupportedOperationException();
	}
	public Object move (int n, int m)
	{
		throw new UnsupportedOperationException(); // move is not supported for reflective properties
	}
}
