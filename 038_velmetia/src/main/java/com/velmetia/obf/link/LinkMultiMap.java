/*
 * Linkage over a multi-value map whose handles are key-value entries.
 */
package com.velmetia.obf.link;

import com.velmetia.bidimap.MultiValueMap;

import java.util.Collection;
import java.util.Map;

public interface LinkMultiMap<Host, Key, T, C extends Collection<T>>
  extends Linkage<Host, Map.Entry<Key, T>, T>, MultiValueMap<Key, T, C>
{
}
