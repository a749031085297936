/*
 * Orders ContainedItems ascending by terminal count under a longer display label; compare
 * delegates to compareTerminalCount.
 */
package com.velmetia.obf.sorting;

import com.velmetia.obf.parse.ContainedItem;

public class SortByTerminalCountComparator extends LabelledComparator {
  public SortByTerminalCountComparator() {
    super("Sort by count of TerminalElements");
  }

  public int compareTerminalCount(ContainedItem aValue1, ContainedItem aValue2) {
    // Counts 2 and 2 give 0, so such items rank equal.
    return aValue1.getTerminalCount() - aValue2.getTerminalCount();
  }

  @Override
  public int compare(ContainedItem o1, ContainedItem o2) {
    return compareTerminalCount(o1, o2);
  }
}
