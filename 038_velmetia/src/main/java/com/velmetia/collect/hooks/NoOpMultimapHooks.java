/*
 * Implements every multimap hook, and through the nested class every list-multimap hook, as doing
 * nothing: each capture method returns null and each apply, restore or commit method has an empty
 * body. It can stand in wherever hooks are required but no reaction to changes is wanted, or serve
 * as a base for subclasses that override only some callbacks.
 */
package com.velmetia.collect.hooks;

import com.velmetia.bidimap.MultiValueMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NoOpMultimapHooks<K, V, C extends Collection<V>> 
implements MultimapHooks<K, V, C> {

	/**
	 * These three methods use C as the value type to implement the MapHooks<K, C> methods
	 * inherited through MultimapHooks, where a map value is a whole collection.
	 */
	public void applyPut(Map<? extends K, ? extends C> map, K key, C value,
			C previous, Object hookObj) {}

	public void applyRemove(Map<? extends K, ? extends C> map, Object key,
			C previous, Object hookObj) {}

	@Override
	public Object captureAll(Map map) {
		return null;
	}

	public Object capturePut(Map<? extends K, ? extends C> map, K key, C value) {
		return null;
	}

	@Override
	public Object captureRemove(Map map, Object key) {
		return null;
	}

	@Override
	public void restoreAll(Map map, Object hookObj) {}

	/**
	 * The raw MultiValueMap and Object parameters still override the generic multimap methods,
	 * since the signatures match after type erasure.
	 */
	@Override
	public Object capturePut(
			MultiValueMap multimap,
			Object key, Object value) {
		return null;
	}

	@Override
	public void commitPut(
			MultiValueMap multimap,
			Object key, Object value, boolean isNewEntry, Object hookObj) {}

	@Override
	public Object captureRemove(
			MultiValueMap multimap,
			Object key, Object value) {
		return null;
	}

	@Override
	public void commitRemove(
			MultiValueMap multimap,
			Object key, Object value, boolean isRemovedEntry, Object hookObj) {}

	/**
	 * Adds no-op positional hooks for List-valued multimaps and inherits all the non-positional
	 * no-ops.
	 */
	public static class NoOpListMultimapHooks<K, V, C extends List<V>>
	extends NoOpMultimapHooks<K, V, C> 
	implements MultimapHooks.ListMultimapHooks<K, V, C> {

		@Override
		public Object capturePutAt(
				MultiValueMap<? extends K, ? extends V, ? extends C> multimap,
				K key, int index, V element) {
			return null;
		}

		@Override
		public void commitPutAt(
				MultiValueMap<? extends K, ? extends V, ? extends C> multimap,
				K key, int index, V element, Object hookObj) {}

		@Override
		public Object captureRemoveAt(
				MultiValueMap<? extends K, ? extends V, ? extends C> multimap,
				K key, int index, V previous) {
			return null;
		}

		@Override
		public void commitRemoveAt(
				MultiValueMap<? extends K, ? extends V, ? extends C> multimap,
				K key, int index, V previous, Object hookObj) {}

		@Override
		public Object captureSetAt(
				MultiValueMap multimap,
				K key, int index, V element) {
			return null;
		}

		@Override
		public void commitSetAt(
				MultiValueMap<? extends K, ? extends V, ? extends C> multimap,
				K key, int index, V previous, V value, Object hookObj) {}
		
	}
}
