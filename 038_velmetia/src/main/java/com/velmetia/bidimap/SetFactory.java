package com.velmetia.bidimap;

import com.velmetia.collect.ListeningSet;
import com.velmetia.collect.hooks.CollectionListener;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Singleton factory for LinkedHashSet-backed sets, which keep insertion order.
 */
public final class SetFactory<E> extends CollectionBinder {
	private static SetFactory instance;
	
	public static <K,E> SetFactory<E> getInstance() {
		if (instance == null) instance = new SetFactory<E>();
		return instance;
	}
	
	protected SetFactory() {}
	
	/**
	 * Creates the backing set.
	 * @return a new empty set
	 */
	public Set<E> newSet() {
		return new LinkedHashSet<E>();
	}
	
	/**
	 * Wraps the supplied delegate into a ListeningSet reporting to the listener.
	 * @param delegate
	 * @param l
	 * @return the hooked set
	 */
	public ListeningSet<E> wrapSet(Set<E> delegate, CollectionListener<E> l) {
		// The listener is passed directly, without the adapt step ListFactory applies.
		return new ListeningSet<E>(delegate, l);
	}

	@Override
	public Collection wrap(Collection coll, CollectionListener listener) {
		// coll must be a Set. createCollection always supplies one.
		return wrapSet((Set) coll, listener);
	}

	@Override
	public Collection createCollection() {
		return newSet();
	}

}
