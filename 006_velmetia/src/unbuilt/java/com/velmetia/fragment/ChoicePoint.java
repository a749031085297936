/*
 * Keeps, for one node on the search stack, the set of connection groups that a later node may take
 * when it continues the same dependency. A root point takes every group bound to its node's group
 * in the plugin options. A child point narrows its parent's set to what its own group allows, so
 * each step down a chain can only shrink the set. The set is computed once in the constructor and
 * never changes.
 */
package com.velmetia.fragment;

import com.velmetia.obf.connection.ConnectionGroup;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.settings.ReverseOptions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ChoicePoint
{
  /**
   * Null for a root point; the chain of parents is walked by the strategy to collect node indices.
   */
  private final ChoicePoint parent;
  private final int nodeIndex;
  /**
   * Filled in binding order, since a LinkedHashSet keeps insertion order.
   */
  private final Set<ConnectionGroup> candidates;

  // Groups only offered by a root choice point when they already occur in the graph
  private static final Set<String> IGNORED_SIGNATURES;

  public ChoicePoint(int nodeIndex, FragmentFinder.FragmentGraph graph)
  {
    this(null, nodeIndex, graph);
  }

  public ChoicePoint(ChoicePoint parent, int nodeIndex, FragmentFinder.FragmentGraph graph) {
    this.parent = parent;
    this.nodeIndex = nodeIndex;
    this.candidates = computeCandidates(graph);
  }

  /**
   * Child: the groups bound to this node's group that the parent also offered, minus this node's
   * own group, so each group appears at most once along a chain. Root: every bound group except
   * its own; a group whose path is in IGNORED_SIGNATURES is kept only when it already has nodes in
   * graph.groupIndices.
   */
  private Set<ConnectionGroup> computeCandidates(FragmentFinder.FragmentGraph graph)
  {
    ReverseOptions options = ReversePlugin.getInstance().getOptions();
    ConnectionGroup g = graph.nodes[this.nodeIndex].getMapping().getGroup();
    // Each element of the bindings list is itself a set of groups; all of them are merged.
    List bindings = (List)options.getGroupBindings().get(g);
    Set thisCandidates = new LinkedHashSet();

    if (this.parent != null)
    {
      // Copied so removing g does not alter the parent's own candidates.
      Set temp = new HashSet(this.parent.candidates);
      temp.remove(g);
      for (Iterator iterator = bindings.iterator(); iterator.hasNext(); ) { Object groupSet = iterator.next();

        for (ConnectionGroup group : (Set<ConnectionGroup>) groupSet) {
          if (!(temp.contains(group)))
            continue;
          thisCandidates.add(group);
        }
      }
    }
    else
    {
      for (Iterator iterator = bindings.iterator(); iterator.hasNext(); ) { Object groupSet = iterator.next();

        for (ConnectionGroup group : (Set<ConnectionGroup>) groupSet) {
          if (group == g)
            continue;
          // A group already present in the graph is kept even if its path is on the ignore list.
          if (graph.groupIndices.containsKey(group)) {
            thisCandidates.add(group);
            continue;
          }
          if (IGNORED_SIGNATURES.contains(group.getPath())) {
            continue;
          }
          thisCandidates.add(group);
        }
      }

    }

    return thisCandidates;
  }

  /**
   * An empty set means nothing can continue from here, and the backtrack search then skips past
   * this point.
   */
  public boolean hasNoCandidates()
  {
    return this.candidates.isEmpty();
  }

  public ChoicePoint getParent() {
    return this.parent;
  }

  public int getNodeIndex()
  {
    return this.nodeIndex;
  }

  public boolean isCandidateType(ConnectionGroup clause) {
    return this.candidates.contains(clause);
  }

  /**
   * Wrapped unmodifiable so the shared static set cannot be changed at run time.
   */
  static
  {
    Set ignore = new HashSet();
    ignore.add("java/standard/classDiag/classifier/File/classifierChildren(StyledElement)");
    ignore.add("PHP/standard/structure/Unit/classifierChildren(Namespace,StyledElement)");

    IGNORED_SIGNATURES = Collections.unmodifiableSet(ignore);
  }
}
