/*
 * Map linkage whose handles are the map's entries, with a lookup that takes two keys.
 */
package com.velmetia.obf.link;

import com.velmetia.bidimap.ValueSetMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface LinkMap<Host, Key, T>
  extends Linkage<Host, Map.Entry<Key, T>, T>, Map<Key, T>
{
  T lookup(Key mapKey, Key searchKey);

  interface ViewableLinkMap<Host, Key, T>
    extends LinkMap<Host, Key, T>, ValueSetMap<Key, T>
  {
    @Override
    Set<T> valueSet();

    /**
     * values is routed to valueSet, so the values view is a Set.
     */
    @Override
    default Collection<T> values()
    {
      return valueSet();
    }
  }
}
