/*
 * Orders ContainedItems ascending by their descriptor's index; compare delegates to compareIndex.
 */
package com.velmetia.obf.sorting;

import com.velmetia.obf.parse.ContainedItem;

public class SortByIndexComparator extends LabelledComparator {
  public SortByIndexComparator() {
    super("Sort by index");
  }

  public int compareIndex(ContainedItem aValue1, ContainedItem aValue2) {
    // Indices 4 and 2 give 2, so the first item sorts after the second.
    return aValue1.getDescriptor().getIndex() - aValue2.getDescriptor().getIndex();
  }

  @Override
  public int compare(ContainedItem o1, ContainedItem o2) {
    return compareIndex(o1, o2);
  }
}
