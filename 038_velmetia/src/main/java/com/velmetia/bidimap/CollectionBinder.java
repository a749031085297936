package com.velmetia.bidimap;

import com.velmetia.bidimap.WeakCollectionMultimap.CollectionFactory;
import com.velmetia.collect.hooks.CollectionListener;
import com.velmetia.collect.hooks.NoOpCollectionListener;
import java.util.Collection;
import java.util.ConcurrentModificationException;

/**
 * Creates one collection per key and wraps it so that a BoundListener bound to that key reports
 * the collection's emptiness changes back to the owning multimap.
 */
public abstract class CollectionBinder<V, C extends Collection<V>> implements CollectionFactory<V, C> {

	
	@Override
	public <K> C create(WeakCollectionMultimap<K, V, C> multimap, K key) {
		// The raw collection is created before it is wrapped, and each call builds its own
		// listener, so no two keys share a listener.
		return wrap(createCollection(), newListener(multimap, key));
	}
	/**
	 * Wrap the raw collection so that the listener receives its events.
	 * @param coll - the pre-existing collection
	 * @param listener - the listener to add.
	 * @return the wrapped collection
	 */
	public abstract C wrap(C coll, CollectionListener<V> listener);
	public abstract C createCollection();

	/**
	 * Return a collection listener for the collection bound to the given key.
	 * By default, just returns a BoundListener passing the arguments along.
	 * @param multimap - the multimap owning the collection
	 * @param k - the key of the collection
	 * @return the listener
	 */
	public <K> CollectionListener<V> newListener(WeakCollectionMultimap<K, V, C> multimap, final K k) {
		// The listener keeps the multimap and key, so events from this collection are always
		// applied to this key's entry.
		return new BoundListener<K,V,C>(multimap, k);
	}
	
	/**
	 * Placeholder for CollectionListener's state for when the collection is empty.
	 */
	static final Object EMPTY_MARKER = new Object();
	/**
	 * A listener that makes the bound collection weak in the multimap when it
	 * is cleared or found empty, and strong when it is non-empty again.
	 *
	 * @param <K> the key type
	 * @param <V> the element type
	 * @param <C> the collection type
	 */
	private static final class BoundListener<K, V, C extends Collection<V>> extends NoOpCollectionListener<V> {
		
		private final K key;
		private final WeakCollectionMultimap<K, V, C> multimap;
		
		BoundListener(WeakCollectionMultimap<K, V, C> multimap, K key) {
			this.multimap = multimap;
			this.key = key;
		}
		
		/**
		 * A collection is always empty after clear, so it is handed to makeWeak unconditionally.
		 */
		@Override
		public void afterClear(Collection<? extends V> c, Object state) {
			putAll(c);
		}
		/**
		 * IllegalArgumentException and IllegalStateException from makeWeak are rethrown as
		 * ConcurrentModificationException. Only the message is kept; the original cause is not
		 * chained.
		 */
		private void putAll(Collection<? extends V> c) {
			try {
				((WeakCollectionMultimap) multimap).makeWeak(key, c);
			} catch (IllegalArgumentException e) {
				throw new ConcurrentModificationException(e.getMessage());
			} catch (IllegalStateException e) {
				throw new ConcurrentModificationException(e.getMessage());
			}
		}
		

		
		@Override
		public void afterRemove(Collection<? extends V> c, Object v, boolean result, Object state) {
			if (result && c.isEmpty()) putAll(c);
		}
		
		
		/**
		 * The returned state reaches the matching after-hook: EMPTY_MARKER means the collection
		 * was empty before the add.
		 */
		@Override
		public Object beforeAdd(Collection<? extends V> c, V v) {
			return c.isEmpty() ? EMPTY_MARKER : null;
		}

		@Override
		public void afterAdd(Collection<? extends V> c, V v, boolean result, Object state) {
			if (result && state != null && ! c.isEmpty()) removeAll(c);
		}
		/**
		 * Failures from makeStrong are converted the same way as in putAll.
		 */
		private void removeAll(Collection<? extends V> c) {
			try {
				((WeakCollectionMultimap) multimap).makeStrong(key, c);
			} catch (IllegalArgumentException e) {
				throw new ConcurrentModificationException(e.getMessage());
			} catch (IllegalStateException e) {
				throw new ConcurrentModificationException(e.getMessage());
			}
		}
		
	}

}
