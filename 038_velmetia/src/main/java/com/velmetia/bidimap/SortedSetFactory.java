package com.velmetia.bidimap;

import com.velmetia.collect.ListeningSortedSet;
import com.velmetia.collect.hooks.CollectionListener;
import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Factory for TreeSet-backed sorted sets. A null comparator means natural ordering.
 */
public final class SortedSetFactory<E> extends CollectionBinder implements WeakCollectionMultimap.ArgsCollectionFactory {
	private static SortedSetFactory instance;

	public static <E> SortedSetFactory<E> getInstance() {
		if (instance == null) instance = new SortedSetFactory<E>();
		return instance;
	}

	private final Comparator<? super E> comparator;

	public SortedSetFactory() {
		this(null);
	}

	public SortedSetFactory(Comparator<? super E> comparator) {
		this.comparator = comparator;
	}

	/**
	 * Only args[0] is used, as the comparator of the new factory. Without arguments this factory is
	 * returned.
	 */
	@Override
	public WeakCollectionMultimap.CollectionFactory withArgs(Object... args) {
		if (args == null || args.length == 0) return this;
		return new SortedSetFactory<E>((Comparator<? super E>) args[0]);
	}

	/**
	 * Creates the backing set.
	 * @return a new empty set
	 */
	public SortedSet<E> newSet() {
		return new TreeSet<E>(comparator);
	}

	/**
	 * Wraps the supplied delegate into a sorted set reporting to the listener.
	 */
	public ListeningSortedSet<E> wrapSet(SortedSet<E> delegate, CollectionListener<E> l) {
		return new ListeningSortedSet<E>(delegate, l);
	}

	@Override
	public Collection wrap(Collection coll, CollectionListener listener) {
		// coll must be a SortedSet. createCollection always supplies one.
		return wrapSet((SortedSet) coll, listener);
	}

	@Override
	public Collection createCollection() {
		return newSet();
	}
}
