/*
 * Cuts source positions into sorted partitions, each tagged with the indexes of the entry points
 * whose ranges cover it. An entry point and every node in its dependent-part set each contribute a
 * range from its mapping position to its processor depth, tagged with the entry point's index.
 * split carves that range against the existing partitions: it cuts the overlapping partition, adds
 * the index to the overlapped piece and recurses on any uncovered remainder. The result is sorted
 * by start and logged at debug level.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.messages.LogMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Partitioner {
  private static final int SLOW_MILLIS = 100;

  public List<Partition> partition(ResultNode[] entryPoints, Map<ResultNode,
                                   Set<ResultNode>> dependentParts, ErrorReporter reporter) {
    long timeStart = System.currentTimeMillis();
    int size = entryPoints.length;
    List<Partition> result = new ArrayList<Partition>();

    // The index of the entry point is the element recorded; dependent parts carry their entry
    // point's index.
    int i = 0;
    for (ResultNode entryPoint : entryPoints) {
      split(entryPoint.getMapping().getPosition(), entryPoint.getProcessor().getDepth(), i, result);
      // Every entry point must be a key of dependentParts; a missing key gives null and the loop
      // throws NullPointerException.
      Set<ResultNode> sets = dependentParts.get(entryPoint);
      for (ResultNode nextLevelEntryPoint : sets) {
        split(nextLevelEntryPoint.getMapping().getPosition(), nextLevelEntryPoint.getProcessor().getDepth(), i, result);
      }
      i++;
    }
    // Sorting is by start only; Collections.sort is stable, so partitions with equal starts keep
    // their creation order.
    Collections.sort(result, new Comparator<Partition>() {
      public int compareStarts(Partition o1, Partition o2) {
        return o1.getStart() - o2.getStart();
      }

      @Override
      public int compare(Partition o1, Partition o2) {
        return compareStarts(o1, o2);
      }
    });
    if (reporter.isEnabled(ErrorCode.ErrorCategory.DEBUG)) {
      for (Partition partition : result) {
        reporter.report(LogMessage.SOURCE_CODE_PARTITITIONER_DEBUG, new Object[] { partition });
      }
    }
    long time = System.currentTimeMillis() - timeStart;
    if (time > SLOW_MILLIS) {
      reporter.report(LogMessage.SOURCE_CODE_PARTITITIONER_SUMMARY, new Object[] { size, result.size(), time });
    }
    return result;
  }

  private void split(int start, int end, int element, List<Partition> current) {
    // An empty range adds nothing.
    if (start == end) {
      return;
    }
    Partition remove = null;
    int startLeft = -1;
    int endLeft = -1;
    int startRight = -1;
    int endRight = -1;
    boolean found = false;
    // Each call handles only the first partition, in list order, that matches a case; uncovered
    // leftovers are passed to the recursive calls at the end.
    List<Partition> substitution = new ArrayList<Partition>();
    for (Partition partition : current) {
      int pStart = partition.getStart();
      int pEnd = partition.getEnd();
      // Easy case:
      // |start....end|
      // P*pStart...pEnd
      if (pStart <= start && end <= pEnd) {
        // For example, existing [0,10){0} and split(3,6,1) give [0,3){0}, [3,6){0,1} and
        // [6,10){0}.
        remove = partition;
        if (pStart < start) {
          substitution.add(new Partition(pStart, start, partition.getElements()));
        }
        if (start < end) {
          Partition midPartition;
          substitution.add((midPartition = new Partition(start, end, partition.getElements())));
          midPartition.getElements().add(element);
        }
        if (end < pEnd) {
          substitution.add(new Partition(end, pEnd, partition.getElements()));
        }
        found = true;
        break;
      }
      // |start....end|
      // *pStart...pEnd
      if (start < pStart && pStart < end) {
        // Here the range begins before the partition and reaches into it; the uncovered left piece
        // from start to pStart is recursed on.
        remove = partition;
        if (start < pStart) {
          startLeft = start;
          endLeft = pStart;
        }
        if (pStart < end) {
          if (pEnd < end) {
            // the partition lies inside the range and is extended in place
            remove = null;
            partition.getElements().add(element);
            startRight = pEnd;
            endRight = end;
          } else {
            Partition midPartition;
            // For example, existing [4,8){0} and split(2,6,1) give [4,6){0,1} and [6,8){0}, and
            // the recursion adds [2,4){1}.
            substitution.add((midPartition = new Partition(pStart, end, partition.getElements())));
            midPartition.getElements().add(element);
          }
        }
        if (end < pEnd) {
          substitution.add(new Partition(end, pEnd, partition.getElements()));
        }
        found = true;
        break;
      }

      // |start....end| *pStart...pEnd*
      if (start < pEnd && pEnd < end) {
        // Here the partition begins at or before start and ends inside the range. For example,
        // existing [0,5){0} and split(3,8,1) give [0,3){0} and [3,5){0,1}, and the recursion adds
        // [5,8){1}.
        if (pStart < start) {
          substitution.add(new Partition(pStart, start, partition.getElements()));
          remove = partition;
        }
        if (start < pEnd) {
          Partition midPartition;
          substitution.add((midPartition = new Partition(start, pEnd, partition.getElements())));
          midPartition.getElements().add(element);
          remove = partition;
        }
        if (pEnd < end) {
          startLeft = pEnd;
          endLeft = end;
        }
        found = true;
        break;
      }

      // |start....*end*....end| pStart...pEnd
      if (start < pStart && pStart < end) {
        if (start < pStart) {
          startLeft = start;
          endLeft = pStart;
        }
        if (pStart < pEnd) {
          partition.getElements().add(element);
        } else {
          remove = partition;
        }
        if (pEnd < end) {
          startRight = pEnd;
          endRight = end;
        }
        found = true;
        break;
      }
    }
    // The matched partition is replaced by its pieces, which are appended at the end of the list;
    // order is restored by the final sort.
    if (remove != null) {
      current.remove(remove);
    }
    current.addAll(substitution);
    if (!found) {
      // A range that overlaps no partition becomes a new partition holding only this element.
      current.add(new Partition(start, end, new int[] { element }));
    }
    // -1 marks that no leftover piece was recorded on that side.
    if (startLeft != -1 && endLeft != -1) {
      split(startLeft, endLeft, element, current);
    }
    if (startRight != -1 && endRight != -1) {
      split(startRight, endRight, element, current);
    }
  }
}
