/*
 * Runs two alternative paths on the same inputs and merges their results, left side first, without
 * duplicates. Inputs come from baseIterator or the lone rootObject; the merged set is built when
 * results is null, which feed resets, and super.hasNext then reads it.
 */
package com.velmetia.path;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** the union of two path expressions */
class UnionPath extends PathExpression {
  UnionPath(PathExpression left, PathExpression right) {
    leftStep = left;
    rightStep = right;
  }

  private PathExpression leftStep;

  private PathExpression rightStep;

  @Override
  public boolean hasNext() {
    if (results == null) {
      results = new LinkedHashSet<Object>();

      Iterator input = baseIterator;

      if (input == null) {
        input = new SingleItemIterator<Object>(rootObject);
      }

      while (input.hasNext()) {
        Object current = input.next();

        // Feeding clears each side's cached results, so every input is evaluated afresh.
        leftStep.feed(current);

        addAll(results, leftStep);

        rightStep.feed(current);

        addAll(results, rightStep);
      }

      resultIterator = results.iterator();
    }
    return super.hasNext();
  }

  private static void addAll(Set set, Iterator iterator) {
    while (iterator.hasNext()) {
      set.add(iterator.next());
    }
  }
}
