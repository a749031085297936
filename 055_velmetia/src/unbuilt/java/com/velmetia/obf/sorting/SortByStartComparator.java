/*
 * Orders ContainedItems ascending by their descriptor's offset, not by info start; compare
 * delegates to compareStart.
 */
package com.velmetia.obf.sorting;

import com.velmetia.obf.parse.ContainedItem;

public class SortByStartComparator extends LabelledComparator {
  public SortByStartComparator() {
    super("Sort by start");
  }

  public int compareStart(ContainedItem aValue1, ContainedItem aValue2) {
    // Offsets 0 and 20 give -20, so the first item comes first.
    return aValue1.getDescriptor().getOffset() - aValue2.getDescriptor().getOffset();
  }

  @Override
  public int compare(ContainedItem o1, ContainedItem o2) {
    return compareStart(o1, o2);
  }
}
