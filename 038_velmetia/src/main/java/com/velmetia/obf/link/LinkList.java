/*
 * List linkage whose handles are IndexedEntry values, with range views, first and last access, and
 * moves.
 */
package com.velmetia.obf.link;

import com.velmetia.bidimap.IndexedEntry;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public interface LinkList<Host, T>
  extends LinkCollection<Host, IndexedEntry<T>, T>, List<T>
{


  LinkList<Host, T> range(int fromIndex, int toIndex);

  T getFirst();

  T getLast();

  T move(int from, int to);

  ListIterator<IndexedEntry<T>> linkListIterator();

  /**
   * subList returns the linkage view from range rather than a plain List view.
   */
  @Override
  default List subList(int fromIndex, int toIndex)
  {
    return range(fromIndex, toIndex);
  }

  @Override
  default Iterator linkIterator()
  {
    return linkListIterator();
  }
}
