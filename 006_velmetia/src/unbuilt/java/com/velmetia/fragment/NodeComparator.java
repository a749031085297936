/*
 * Orders result nodes for the search by a chain of tie-breakers: groups that match an operation go
 * last, then higher group priority, then higher handler rank, then a position-based weight, then
 * non-legacy groups, then ascending group order. The weight and the cumulative length it needs are
 * computed on first use and stored on the node itself, so later comparisons read the cached value.
 */
package com.velmetia.fragment;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.connection.ConnectionGroup;
import com.velmetia.obf.mapping.Connection;
import com.velmetia.obf.ordering.OperationComparator;
import com.velmetia.codegen.frontend.matching.ResultNode;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class NodeComparator implements Comparator
{
  /**
   * Must hold an entry for every compared node, since cumulativeLength iterates the set without a
   * null check.
   */
  private final Map<ResultNode, Set<ResultNode>> dependents;
  /**
   * A handler without an entry ranks 0, so -1 can only come from a stored value.
   */
  private final Map<ClassHandler, Integer> groupRanks;

  public NodeComparator(Map<ResultNode, Set<ResultNode>> dependents, Map<ClassHandler, Integer> groupRanks)
  {
    this.dependents = dependents;
    this.groupRanks = groupRanks;
  }

  public int compareNodes(ResultNode o1, ResultNode o2)
  {
    Connection c1 = o1.getMapping();
    Connection c2 = o2.getMapping();
    ConnectionGroup cg1 = c1.getGroup();
    ConnectionGroup cg2 = c2.getGroup();

    boolean cg1field = OperationComparator.matchesOperation(cg1);
    boolean cg2field = OperationComparator.matchesOperation(cg2);
    if ((!(cg1field )) || (!(cg2field )))
    {
      if (cg1field ) {
        return 1;
      }
      if (cg2field ) {
        return -1;
      }
    }

    // Higher priority sorts first.
    int signatureDiff = cg2.getPriority() - cg1.getPriority();
    if (signatureDiff != 0) return signatureDiff;

    int rank1 = groupRank(cg1);
    int rank2 = groupRank(cg2);
    // When exactly one rank is -1 the other rank itself is returned, negated for o1. Example:
    // ranks -1 and 3 give 3, so o1 sorts after o2.
    if (rank1 == -1)
    {
      if (rank2 != -1) {
        return rank2;
      }
    }
    else if (rank2 == -1) {
      return -rank1;
    }

    if (rank1 != rank2) {
      return rank2 - rank1;
    }

    // Scaled by 100 and truncated, so weights closer than 0.01 count as equal. Example: 26.004 and
    // 26.0 give 0.4, truncated to 0.
    int weightDiff = (int) ((computeWeight(o1) - computeWeight(o2)) * 100.0F);
    if (weightDiff != 0) {
      return weightDiff;
    }

    // A legacy group sorts after a non-legacy one; two legacy groups fall through to order.
    if ((!cg1.isLegacy()) || (!cg2.isLegacy()))
    {
      if (cg1.isLegacy()) {
        return 1;
      }
      if (cg2.isLegacy()) {
        return -1;
      }
    }
    signatureDiff = cg1.getOrder() - cg2.getOrder();
    if (signatureDiff != 0) return signatureDiff;

    return 0;
  }
  private int groupRank(ConnectionGroup signature) {
    Integer rank = this.groupRanks.get(signature.getHandler());
    if (rank == null) {
      return 0;
    }
    return rank.intValue();
  }

  // The weight is computed once and cached on the node
  protected float computeWeight(ResultNode node)
  {
    float weight = node.getScore();
    if (Float.isNaN(weight))
    {
      int totalLength = cumulativeLength(node);
      weight = (totalLength == 0) ? -1.0F : (node.getEndOffset() + node.getStartOffset() * 1.1F - totalLength);
      node.setScore(weight);
    }

    return weight;
  }

  /**
   * -1 in the node's weight marks an uncomputed value; the result is its own length plus each
   * dependent's length, then stored.
   */
  private int cumulativeLength(ResultNode node)
  {
    int result = node.getWeight();
    if (result == -1) {
      result = node.getLength();
      Set<ResultNode> dep = this.dependents.get(node);
      for (ResultNode n : dep) {
        result += n.getLength();
      }
      node.setWeight(result);
    }

    return result;
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    return compareNodes((ResultNode)o1, (ResultNode)o2);
  }
}
