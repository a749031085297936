/*
 * A shared singleton factory that creates insertion-ordered LinkedHashSets wrapped in a
 * ListeningSet, which reports changes to the key listener.
 */
package com.velmetia.multimap;

import java.util.LinkedHashSet;
import java.util.Set;

import com.velmetia.collect.ListeningSet;

public final class SetFactory<E> extends AbstractCollectionFactory<E, Set<E>> {
	private static SetFactory<?> instance;
	
	@SuppressWarnings("unchecked")
	public static <K,E> SetFactory<E> getInstance() {
		// One instance is created lazily and serves every element type through an unchecked cast.
		if (instance==null) {
			instance = new SetFactory<E>();
		}
		return (SetFactory<E>) instance;
	}
	
	protected SetFactory() {
	}
	
	public Set<E> createCollection() {
		return new LinkedHashSet<E>();
	}
	
	public ListeningSet<E> wrap(Set<E> l, com.velmetia.collect.hooks.CollectionListener<E> collectionListener) {
		return new ListeningSet<E>(l, collectionListener);
	}
}
