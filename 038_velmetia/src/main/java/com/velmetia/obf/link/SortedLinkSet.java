/*
 * Sorted set linkage whose headSet, tailSet and subSet return linkage views through three abstract
 * view methods.
 */
package com.velmetia.obf.link;

import java.util.SortedSet;

public interface SortedLinkSet<Host, T>
  extends LinkSet<Host, T>, SortedSet<T>
{
  SortedLinkSet<Host, T> headSetView(T toElement);

  SortedLinkSet<Host, T> subSetView(T fromElement, T toElement);

  SortedLinkSet<Host, T> tailSetView(T fromElement);

  /**
   * Narrows the SortedSet return type so that a range stays a SortedLinkSet.
   */
  @Override
  default SortedLinkSet<Host, T> headSet(T toElement)
  {
    return headSetView(toElement);
  }

  @Override
  default SortedLinkSet<Host, T> tailSet(T fromElement)
  {
    return tailSetView(fromElement);
  }

  @Override
  default SortedLinkSet<Host, T> subSet(T fromElement, T toElement)
  {
    return subSetView(fromElement, toElement);
  }
}
