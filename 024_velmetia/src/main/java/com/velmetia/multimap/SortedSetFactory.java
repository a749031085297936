/*
 * Supplies TreeSet value collections for multimaps, sorted by an optional comparator or by natural
 * order, and wraps them in ListeningSortedSet when a listener is needed. getInstance lazily
 * creates one shared natural-order factory. withArgs produces a factory with a different
 * comparator.
 */
package com.velmetia.multimap;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import com.velmetia.collect.hooks.CollectionListener;
import com.velmetia.collect.ListeningSortedSet;

public final class SortedSetFactory<E> extends AbstractCollectionFactory<E, SortedSet<E>> implements WeakMultimap.ConfigurableFactory<E, SortedSet<E>> {
	private static SortedSetFactory<?>	instance;

	@SuppressWarnings("unchecked")
	public static <E> SortedSetFactory<E> getInstance() {
		if (instance == null)
			instance = new SortedSetFactory();
		return (SortedSetFactory<E>) instance;
	}

	private final Comparator<? super E>	comparator;

	public SortedSetFactory() {
		this.comparator = null;
	}

	public SortedSetFactory(Comparator<? super E> comparator) {
		this.comparator = comparator;
	}

	@Override
	@SuppressWarnings("unchecked")
	public WeakMultimap.CollectionFactory<E, SortedSet<E>> withArgs(Object... args) {
		// With no arguments the same factory is returned. Otherwise only the first argument is
		// used, and it must be a Comparator or the cast throws ClassCastException. A null first
		// argument gives natural order.
		if (args == null || args.length == 0)
			return this;
		return new SortedSetFactory<E>((Comparator<? super E>) args[0]);
	}

	@Override
	public SortedSet<E> createCollection() {
		// Each call makes a new empty set; a null comparator makes TreeSet use natural ordering.
		return new TreeSet<E>(comparator);
	}

	@Override
	public ListeningSortedSet<E> wrap(SortedSet<E> collection, CollectionListener<E> listener) {
		return new ListeningSortedSet<E>(collection, listener);
	}
}
