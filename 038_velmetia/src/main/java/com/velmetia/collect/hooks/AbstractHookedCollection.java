/*
 * Wraps a backing collection so that each add, remove and clear runs in three steps: a prepare
 * hook returns a state object, a protected step changes the backing collection, and a finish hook
 * receives that same state together with the outcome. Queries such as contains, size, equality and
 * toArray go straight to the backing collection without hooks. Removals through the iterator use
 * the same prepareRemove and finishRemove pair, so subclasses see one kind of removal whichever
 * path the caller takes.
 */
package com.velmetia.collect.hooks;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings("unchecked")
public abstract class AbstractHookedCollection<E> extends AbstractCollection<E> {

	/**
	 * Backing collection that holds the elements; a change made on it directly never reaches the
	 * prepare or finish hooks.
	 */
	protected final Collection<E> delegate;
	
	public AbstractHookedCollection(Collection<E> delegate){
		this.delegate = delegate;
	}
	
	@Override
	public boolean add(E e) {
		// The state is opaque here and passed unchanged to insertElement and finishAdd, so a
		// subclass can carry data from the before step to the after step.
		Object state = prepareAdd(e);
		boolean success = insertElement(e, state);
		// finishAdd still runs when success is false, for example when a set delegate rejects a
		// duplicate, but it does not run if insertElement throws.
		finishAdd(e, success, state);
		return success;
	}

	/**
	 * Overridable storage step; the default ignores state and keeps the add result of the backing
	 * collection.
	 */
	protected boolean insertElement(E e, Object state) {
		return delegate.add(e);
	}

	protected abstract void finishAdd(E element, boolean success, Object beforeAdd);

	protected abstract Object prepareAdd(E e);

	@Override
	public void clear() {
		Object state = prepareClear();
		clearElements(state);
		finishClear(state);
	}

	protected void clearElements(Object state){
		delegate.clear();
	}

	protected abstract Object prepareClear();

	protected abstract void finishClear(Object preClearState);

	@Override
	public boolean contains(Object o) {
		return delegate.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return delegate.containsAll(c);
	}

	@Override
	public boolean equals(Object o) {
		// Identity is tested first, then the backing collection's equality, so this wrapper equals
		// any collection its backing collection equals.
		return o == this || delegate.equals(o);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		return new HookedIterator(delegate.iterator());
	}

	

	@Override
	public boolean remove(Object o) {
		Object state = prepareRemove(o);
		boolean success = removeElement(o, state);
		finishRemove(o, success, state);
		return success;
	}
	
	protected boolean removeElement(Object o , Object state){
		return delegate.remove(o);
	}

	protected abstract Object prepareRemove(Object o);

	protected abstract void finishRemove(Object o, boolean success, Object prepareRemove);

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public Object[] toArray() {
		return delegate.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return delegate.toArray(a);
	}

	
	class HookedIterator extends AbstractHookedIterator<E>{

		HookedIterator(Iterator<E> delegate) {
			super(delegate);
		}
		
		@Override
		protected void afterRemove(E element, Object beforeRemove) {
			// afterRemove is reached only after the backing iterator's remove returned normally,
			// so success is always true here.
			finishRemove(element, true, beforeRemove);
		}

		@Override
		protected Object beforeRemove(E element) {
			return prepareRemove(element);
		}
	}
}
