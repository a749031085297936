/*
 * Builds each per-key value collection for a WeakMultimap: create makes a bare collection with
 * createCollection, then wraps it with a listener bound to that map and key. The listener calls
 * demoteToWeak on the multimap after a clear or after a successful remove that leaves the
 * collection empty. It calls promoteToHard after an add turns an empty collection non-empty.
 * IllegalArgumentException or IllegalStateException from those multimap calls is rethrown as
 * ConcurrentModificationException with the same message.
 */
package com.velmetia.multimap;

import java.util.Collection;
import java.util.ConcurrentModificationException;

import com.velmetia.collect.hooks.CollectionListener;
import com.velmetia.collect.hooks.NoOpCollectionListener;
import com.velmetia.multimap.WeakMultimap.CollectionFactory;

public abstract class AbstractCollectionFactory<V, C extends Collection<V>> implements CollectionFactory<V, C> {

	@Override
	public <K> C create(WeakMultimap<K, V, C> m, K key) {
		return wrap(createCollection(), keyListener(m, key));
	}

	public abstract C wrap(C l, CollectionListener<V> collectionListener);
	public abstract C createCollection();
	
	public <K> CollectionListener<V> keyListener(WeakMultimap<K, V, C> m, K key) {
		return new KeyedCollectionListener<K, V, C>(m, key);
	}
	
	/**
	 * Identity marker that beforeAdd hands to afterAdd when the collection was empty before the
	 * add; afterAdd only checks it for non-null.
	 */
	final static Object absentMarker = new Object();

	/**
	 * Moves the key's collection between the weak and hard parts of the multimap when it becomes empty or
	 * non-empty.
	 */
	private static final class KeyedCollectionListener<K,V, C extends Collection<V>> extends NoOpCollectionListener<V> {
		private final WeakMultimap<K, V, C> m;
		private final K key;

		KeyedCollectionListener(WeakMultimap<K, V, C> m, K key) {
			this.m = m;
			this.key = key;
		}

		@Override
		public void afterClear(Collection<? extends V> c, Object idx) {
			// Demotes on every clear, without checking whether the collection held anything
			// before.
			putInto(c);
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		private void putInto(Collection<? extends V> c) {
			try {
				((WeakMultimap) m).demoteToWeak(key, c);
			} catch (IllegalArgumentException e) {
				throw new ConcurrentModificationException(e.getMessage());
			} catch (IllegalStateException e) {
				throw new ConcurrentModificationException(e.getMessage());
			}
		}

		@Override
		public void afterRemove(Collection<? extends V> c, Object idx, boolean success,
				Object returnValue) {
			if (success && c.isEmpty()) {
				putInto(c);
			}
		}

		@Override
		public Object beforeAdd(Collection<? extends V> c, V o) {
			// Only an add into an empty collection gets the marker; its result reaches afterAdd as
			// helper, so adds into a non-empty collection pass null and skip promotion.
			return c.isEmpty() ? absentMarker : null;
		}


		@Override
		public void afterAdd(Collection<? extends V> c, V o,
				boolean requiresOperation, Object helper) {
			// Promotion needs all three: the add required the operation, it started from empty,
			// and the collection is non-empty afterwards.
			if (requiresOperation && helper != null) {
				if (!c.isEmpty()) {
					removeFrom(c);
				}
			}
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		private void removeFrom(Collection<? extends V> c) {
			try {
				((WeakMultimap) m).promoteToHard(key, c);
			} catch (IllegalArgumentException e) {
				throw new ConcurrentModificationException(e.getMessage());
			} catch (IllegalStateException e) {
				throw new ConcurrentModificationException(e.getMessage());
			}
		}

	}
}
