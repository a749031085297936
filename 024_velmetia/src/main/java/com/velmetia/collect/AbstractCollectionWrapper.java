package com.velmetia.collect;

import com.velmetia.collect.hooks.AbstractHookedIterator;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collection decorator whose mutators run in three steps: prepare returns a state object, the
 * decorated collection is changed, then the after hook gets that same state. Reads delegate
 * straight to the decorated collection.
 */
public abstract class AbstractCollectionWrapper<E> extends AbstractCollection<E> {
	protected final Collection<E> collection;
	
	public AbstractCollectionWrapper(Collection<E> collection) {
		this.collection = collection;
	}
	
	@Override
	public boolean add(E e) {
		// afterAdd also runs with success false when nothing changed, such as a duplicate added to
		// a set. If addToCollection throws, afterAdd is not called.
		Object state = prepareAdd(e);
		boolean success = addToCollection(e, state);
		afterAdd(e, success, state);
		return success;
	}
	
	protected boolean addToCollection(E e, Object state) {
		return collection.add(e);
	}
	
	/**
	 * Performs any tasks to be performed after the element has been
	 * {@link #addToCollection(Object, Object) added} to the collection.  Note
	 * that this method will be called even if no element was added.
	 * 
	 * @param e		The element to add.
	 * @param success	<code>true</code> if the operation succeeded.
	 * 			<code>false</code> otherwise.
	 * @param state		The state that was returned by {@link #prepareAdd(Object)}.
	 */
	abstract protected void afterAdd(E e, boolean success, Object state);
	
	/**
	 * Prepares for the addition of the given element.
	 * 
	 * @param e	The element to add.
	 */
	abstract protected Object prepareAdd(E e);
	
	@Override
	public void clear() {
		// The state from prepareClear goes to both later steps, so it must stay valid until
		// finishClear.
		Object state = prepareClear();
		clearCollection(state);
		finishClear(state);
	}
	
	abstract protected Object prepareClear();
	
	/**
	 * Clears the decorated collection.
	 * 
	 * @param state	The state returned by {@link #prepareClear()}
	 */
	protected void clearCollection(Object state) {
		collection.clear();
	}
	
	/**
	 * Performs tasks after {@link #clearCollection(Object)}, if any.
	 * 
	 * @param state	The state returned by {@link #prepareClear()}
	 */
	abstract protected void finishClear(Object state);
	
	@Override
	public boolean contains(Object o) {
		return collection.contains(o);
	}
	
	@Override
	public boolean containsAll(Collection<?> c) {
		return collection.containsAll(c);
	}
	
	@Override
	public boolean equals(Object obj) {
		// equals and hashCode are those of the decorated collection, so this wrapper compares
		// equal wherever that collection does.
		if (obj == this) return true;
		return collection.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return collection.hashCode();
	}
	
	@Override
	public boolean isEmpty() {
		return collection.isEmpty();
	}
	
	@Override
	public Iterator<E> iterator() {
		// Removals through this iterator call afterRemove with success always true.
		return new DelegatingIterator(collection.iterator());
	}
	
	class DelegatingIterator extends AbstractHookedIterator<E> {
		DelegatingIterator(Iterator<E> decorated) {
			super(decorated);
		}

		@Override
		protected void afterRemove(E value, Object state) {
			AbstractCollectionWrapper.this.afterRemove(value, true, state);
		}

		@Override
		protected Object beforeRemove(E value) {
			return AbstractCollectionWrapper.this.prepareRemove(value);
		}	
	}

	abstract protected void afterRemove(Object value, boolean success, Object state);

	abstract protected Object prepareRemove(Object value);
	
	@Override
	public boolean remove(Object value) {
		// afterRemove runs even when nothing was removed, with success false.
		Object state = prepareRemove(value);
		boolean success = removeFromCollection(value, state);
		afterRemove(value, success, state);
		return success;
	}
	
	protected boolean removeFromCollection(Object value, Object state) {
		return collection.remove(value);
	}
	
	@Override
	public int size() {
		return collection.size();
	}
	
	@Override
	public Object[] toArray() {
		return collection.toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] a) {
		return collection.toArray(a);
	}
}
