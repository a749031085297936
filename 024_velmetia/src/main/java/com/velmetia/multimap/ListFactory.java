/*
 * A shared singleton factory whose collections are ArrayLists wrapped in an ObservableList, with
 * the key listener adapted through Decorators.wrapCollection.
 */
package com.velmetia.multimap;

import java.util.ArrayList;
import java.util.List;

import com.velmetia.collect.Decorators;
import com.velmetia.collect.ObservableList;

public class ListFactory<E> extends AbstractCollectionFactory<E, List<E>> {

	private static ListFactory<?> instance;
	
	@SuppressWarnings("unchecked")
	public static <E> ListFactory<E> getInstance() {
		// One instance is created lazily and shared by every element type through an unchecked
		// cast.
		if (instance==null) {
			instance = new ListFactory<E>();
		}
		return (ListFactory<E>) instance;
	}
	
	protected ListFactory() {
	}
	
	public List<E> createCollection() {
		return new ArrayList<E>();
	}
	
	public ObservableList<E> wrap(List<E> l, com.velmetia.collect.hooks.CollectionListener<E> collectionListener) {
		return new ObservableList<E>(l, Decorators.wrapCollection(collectionListener));
	}
}
