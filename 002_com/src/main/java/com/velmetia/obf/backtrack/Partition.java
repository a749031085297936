/*
 * Represents a range from start to end tagged with a list of int elements, used by the partitioner
 * to record which entry points cover each range. Both constructors build a fresh element list, so
 * adding to one partition's elements does not change the list it was built from.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.obf.backtrack.FragmentFinder.SearchState;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntProcedure;

import java.util.Arrays;

public class Partition {

  private final TIntArrayList elements;
  private final int start;
  private final int end;

  public Partition(int start, int end, TIntArrayList elements) {
    // toNativeArray returns a copy, so the new partition never shares its list with the source.
    this(start, end, elements.toNativeArray());
  }

  public Partition(int start, int end, int... elements) {
    this.start = start;
    this.end = end;
    this.elements = new TIntArrayList(elements);
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public TIntArrayList getElements() {
    return elements;
  }

  /**
   * The hash code in the label tells partitions apart in logs.
   */
  public String describe(boolean scoped, final SearchState state) {
    StringBuilder builder = new StringBuilder();
    builder.append("Partition #").append(hashCode()).append(": ");
    builder.append(start).append("-").append(end).append(" ");
    // The scoped form omits elements the search state has permanently skipped and leaves a
    // trailing ", " after each kept value. The unscoped form ignores state, which toString passes
    // as null.
    if (scoped) {
      builder.append("[");
      elements.forEach(new TIntProcedure() {
        @Override
        public boolean execute(int value) {
          if (!state.isPermanentlySkipped(value)) {
            builder.append(value).append(", ");
          }
          return true;
        }
      });
      builder.append("]");
    } else {
      builder.append(Arrays.toString(elements.toNativeArray()));
    }
    return builder.toString();
  }

  @Override
  public String toString() {
    return describe(false, null);
  }
}
