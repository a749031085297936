/*
 * Sorted map linkage in which the standard and SortedViewMap range views each resolve to one of
 * three abstract methods, headMapView, subMapView and tailMapView, so a range of a link map is
 * again a SortedLinkMap. keySet and entrySet likewise resolve to their sorted forms. The nested
 * SortedLinkMapView narrows this again: it sends the range methods, including the overloads that
 * take Object keys, to headSortedView, subSortedView and tailSortedView. It also sends values and
 * valueSet to sortedValues.
 */
package com.velmetia.obf.link;

import com.velmetia.bidimap.SortedBidiMap;
import com.velmetia.bidimap.SortedViewMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public interface SortedLinkMap<Host, Key, T>
  extends LinkMap<Host, Key, T>, SortedViewMap<Key, T>
{
  SortedLinkMap<Host, Key, T> headMapView(Key toKey);

  SortedLinkMap<Host, Key, T> subMapView(Key fromKey, Key toKey);

  SortedLinkMap<Host, Key, T> tailMapView(Key fromKey);

  @Override
  SortedSet<Key> sortedKeySet();

  @Override
  SortedSet<Map.Entry<Key, T>> sortedEntrySet();

  /**
   * Returns the sorted key set, so iteration follows key order.
   */
  @Override
  default Set<Key> keySet()
  {
    return sortedKeySet();
  }

  @Override
  default Set<Entry<Key, T>> entrySet()
  {
    return sortedEntrySet();
  }

  @Override
  default SortedLinkMap<Host, Key, T> headMap(Key toKey)
  {
    return headMapView(toKey);
  }

  @Override
  default SortedViewMap<Key, T> headSortedMap(Key toKey)
  {
    return headMapView(toKey);
  }

  @Override
  default SortedLinkMap<Host, Key, T> tailMap(Key fromKey)
  {
    return tailMapView(fromKey);
  }

  @Override
  default SortedViewMap<Key, T> tailSortedMap(Key fromKey)
  {
    return tailMapView(fromKey);
  }

  @Override
  default SortedLinkMap<Host, Key, T> subMap(Key fromKey, Key toKey)
  {
    return subMapView(fromKey, toKey);
  }

  @Override
  default SortedViewMap<Key, T> subSortedMap(Key fromKey, Key toKey)
  {
    return subMapView(fromKey, toKey);
  }

  interface SortedLinkMapView<Host, Key, T>
    extends LinkMap.ViewableLinkMap<Host, Key, T>, SortedLinkMap<Host, Key, T>, SortedBidiMap<Key, T>
  {

    @Override
    SortedSet<T> sortedValues();

    SortedLinkMapView<Host, Key, T> headSortedView(Key toKey);

    SortedLinkMapView<Host, Key, T> subSortedView(Key fromKey, Key toKey);

    SortedLinkMapView<Host, Key, T> tailSortedView(Key fromKey);

    /**
     * The keys are cast to Key without a check, so a key of the wrong type is not rejected here;
     * it can only fail later, where the key is used.
     */
    @Override
    default SortedLinkMapView<Host, Key, T> subMap(Object fromKey, Object toKey)
    {
      return subSortedView((Key) fromKey, (Key) toKey);
    }

    @Override
    default SortedViewMap<Key, T> subSortedMap(Object fromKey, Object toKey)
    {
      return subSortedView((Key) fromKey, (Key) toKey);
    }

    /**
     * Overriding subMapView sends SortedLinkMap's own subMap and subSortedMap defaults through
     * subSortedView as well.
     */
    @Override
    default SortedLinkMap<Host, Key, T> subMapView(Key fromKey, Key toKey)
    {
      return subSortedView(fromKey, toKey);
    }

    @Override
    default SortedBidiMap<Key, T> subBidiMap(Key fromKey, Key toKey)
    {
      return subSortedView(fromKey, toKey);
    }

    @Override
    default SortedLinkMapView<Host, Key, T> headMap(Object toKey)
    {
      return headSortedView((Key) toKey);
    }

    @Override
    default SortedViewMap<Key, T> headSortedMap(Object toKey)
    {
      return headSortedView((Key) toKey);
    }

    @Override
    default SortedLinkMap<Host, Key, T> headMapView(Key toKey)
    {
      return headSortedView(toKey);
    }

    @Override
    default SortedBidiMap<Key, T> headBidiMap(Key toKey)
    {
      return headSortedView(toKey);
    }

    @Override
    default Set<T> valueSet()
    {
      return sortedValues();
    }

    /**
     * Returns sortedValues directly rather than going through valueSet; both give the same sorted
     * set.
     */
    @Override
    default Collection<T> values()
    {
      return sortedValues();
    }

    @Override
    default SortedLinkMapView<Host, Key, T> tailMap(Object fromKey)
    {
      return tailSortedView((Key) fromKey);
    }

    @Override
    default SortedViewMap<Key, T> tailSortedMap(Object fromKey)
    {
      return tailSortedView((Key) fromKey);
    }

    @Override
    default SortedLinkMap<Host, Key, T> tailMapView(Key fromKey)
    {
      return tailSortedView(fromKey);
    }

    @Override
    default SortedBidiMap<Key, T> tailBidiMap(Key fromKey)
    {
      return tailSortedView(fromKey);
    }
  }
}
