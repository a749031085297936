/*
 * Orders ContainedItems ascending by length; compare delegates to compareLength.
 */
package com.velmetia.obf.sorting;

import com.velmetia.obf.parse.ContainedItem;

public class SortByLengthComparator extends LabelledComparator {
  public SortByLengthComparator() {
    super("Sort by length");
  }

  public int compareLength(ContainedItem aValue1, ContainedItem aValue2) {
    // Lengths 10 and 3 give 7, so the longer item sorts later.
    return aValue1.getLength() - aValue2.getLength();
  }

  @Override
  public int compare(ContainedItem o1, ContainedItem o2) {
    return compareLength(o1, o2);
  }
}
