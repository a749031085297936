/*
 * Adds the index-aware list hooks to the no-op collection listener. Each of them ignores its
 * event, and the before hooks return null, so a subclass needs to implement neither the plain nor
 * the indexed callbacks unless it wants them. The inherited collection hooks stay no-ops as well.
 */
package com.velmetia.collect.hooks;

import java.util.List;

public class NoOpListListener<E> extends NoOpCollectionListener<E> implements ListListener<E> {

	
	@Override
	public void afterAdd(List<? extends E> parent, int index, E element, Object beforeAdd) {
		//no-op
	}

	
	@Override
	public void afterRemove(List<? extends E> parent, int index, E element, Object beforeRemove) {
		//no-op
	}

	
	@Override
	public void afterSet(List<? extends E> parent, int index, E oldElement, E newElement, Object beforeSet) {
		//no-op
	}

	
	@Override
	public Object beforeAdd(List<? extends E> parent, int index, E element) {
		//no op
		return null;
	}

	
	@Override
	public Object beforeRemove(List<? extends E> parent, int index, E element) {
		//no-op
		return null;
	}

	
	@Override
	public Object beforeSet(List<? extends E> parent, int index, E element) {
		//no-op
		return null;
	}

}
