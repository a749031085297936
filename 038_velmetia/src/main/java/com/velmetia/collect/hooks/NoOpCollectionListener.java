/*
 * Listener that ignores every collection event. Its before hooks return null, so each after hook
 * gets null as its state. A subclass can extend it and override only the events it cares about.
 */
package com.velmetia.collect.hooks;

import java.util.Collection;

public class NoOpCollectionListener<E> implements CollectionListener<E> {

	
	@Override
	public void afterAdd(Collection<? extends E> parent, E element, boolean success, Object state) {
		// no op
	}

	
	@Override
	public void afterClear(Collection<? extends E> parent, Object state) {
		// no op
	}

	
	@Override
	public void afterRemove(Collection<? extends E> parent, Object element, boolean success, Object state) {
		// no op
	}

	
	@Override
	public Object beforeAdd(Collection<? extends E> parent, E element) {
		//no op
		return null;
	}

	
	@Override
	public Object beforeClear(Collection<? extends E> parent) {
		// no op
		return null;
	}

	
	@Override
	public Object beforeRemove(Collection<? extends E> parent, Object element) {
		// no op
		return null;
	}
}
