/*
 * Base for ContainedItem comparators that carry a display label, set once when constructed.
 */
package com.velmetia.obf.sorting;

import com.velmetia.obf.parse.ContainedItem;

import java.util.Comparator;

public abstract class LabelledComparator implements Comparator<ContainedItem> {
  private final String label;

  public LabelledComparator(String name) {
    label = name;
  }

  public String getLabel() {
    return label;
  }
}
