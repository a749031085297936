/*
 * Pairs the nodes of a left tree with those of a right tree, starting from the two given roots and
 * working downward. Children are read through the two NodeAccessor objects. For each paired
 * parent, a PathAligner lines up the children, and each aligned pair is recorded and then explored
 * in turn. Left children that no aligned cell covers are collected as unmatched.
 */
package com.velmetia.layout;

import com.velmetia.obf.util.ContentEntry;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Generic graph structure matcher with pluggable node accessors.
 */
public class GraphMatcher<L, R> {
final NodeAccessor<L> leftAccessor;
final NodeAccessor<R> rightAccessor;

public interface NodeAccessor<T> {
  List<T> getChildren(T node);

  String getName(T node);
  }

public static class MatchResult<L, R> {
  private final Map<L, R> matches;
  private final Set<L> unmatched;

  public MatchResult(final Map<L, R> matches, final Set<L> unmatched) {
    this.matches = matches;
    this.unmatched = unmatched;
    }

  public Map<L, R> getMatches() {
    return matches;
    }

  public Set<L> getUnmatched() {
    return unmatched;
    }
  }

public GraphMatcher(final NodeAccessor<L> leftAccessor, final NodeAccessor<R> rightAccessor) {
  this.leftAccessor = leftAccessor;
  this.rightAccessor = rightAccessor;
  }

public MatchResult<L, R> match(L left, R right, IProgressMonitor monitor) {
  Map<L, R> matches = new LinkedHashMap<>();
  Set<L> unmatched = new LinkedHashSet<>();

  matches.put(left, right);

  // This is a Stack, so pairs are explored depth first: the last pair pushed is the next one
  // aligned.
  Stack<Map.Entry<?, ?>> queue = new Stack<>();
  queue.push(new ContentEntry(left, right));

  while (!queue.isEmpty()) {
    Map.Entry<?, ?> node = queue.pop();
    @SuppressWarnings("unchecked")
    PathAligner<L, R> aligner = new PathAligner<>(this, (L) node.getKey(), (R) node.getValue());
    aligner.buildGraph();

    // Entry i becomes true once some cell has row i. For example, three left children with cells
    // at rows 0 and 2 leave child 1 unmatched.
    boolean[] matchedL = new boolean[aligner.leftItems.size()];
    for (PathAligner.Cell cell : aligner.computePath()) {
      L leftSibling = aligner.leftItems.get(cell.row);
      R rightSibling = aligner.rightItems.get(cell.col);

      queue.push(new ContentEntry(leftSibling, rightSibling));
      matches.put(leftSibling, rightSibling);

      matchedL[cell.row] = true;
      }

    for (int i = 0; i < aligner.leftItems.size(); i++) {
      if (!matchedL[i]) {
        unmatched.add(aligner.leftItems.get(i));
        }
      }

    // Abort when the monitor was cancelled
    if (monitor.isCanceled()) {
      // Cancellation is checked once per popped pair, after its children are handled. A cancelled
      // run returns null rather than a partial result, and monitor must not be null.
      return null;
      }
    }

  return new MatchResult<>(matches, unmatched);
  }

protected boolean isMatchable(L left, R right) {
  return true;
  }

public NodeAccessor<L> getLeftAccessor() {
  return leftAccessor;
  }

public NodeAccessor<R> getRightAccessor() {
  return rightAccessor;
  }
}
