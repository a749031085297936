package com.velmetia.collect;

import com.velmetia.multimap.Multimap;
import java.util.Collection;

/**
 * Wraps a multimap of type M so that its changes reach the given listener.
 */
public interface MultimapDecorator<K, V, C extends Collection<V>, M extends Multimap<K, V, C>> {
    M create(M multimap, MultimapDecoratorFunction<? super K, ? super V, ? super C> listener);
}
