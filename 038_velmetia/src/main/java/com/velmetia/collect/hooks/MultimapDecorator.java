/*
 * Contract for wrapping a MultiValueMap of type M with multimap hooks, returning the same type.
 */
package com.velmetia.collect.hooks;

import com.velmetia.bidimap.MultiValueMap;
import java.util.Collection;

public interface MultimapDecorator<K, V, C extends Collection<V>, M extends MultiValueMap<K, V, C>> {
	M decorate(M multimap, MultimapHooks<
			? super K, ? super V, ? super C
			> hooks);
}
