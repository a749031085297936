package com.velmetia.repair.ranking;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.obf.cfg.ParseResult;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class is used to select the final ResultNode for generation. The ranking is performed on several
 * criteria.
 *
 * @see ResultNode#setPriority(int)
 */
public class ResultRanker {

  //------------------------------------------------------------------------------------------------------------------
  //  init
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Default Constructor.
   */
  public ResultRanker() {
  }

  /**
   * Selects all ranked results that have at least the given weight.
   *
   * @param container The result holding the results to select
   * @param weight    The minimal weight a result must have to be selected
   *
   * @return The list of result nodes that are selected
   */
  public List<ResultNode> selectAtLeastWeight(final ResultContainer container, final int weight) {
    // Only results of the top bucket returned by rankResults are candidates, and all of them are
    // marked resolved even if this filter drops them. The filter compares each node's own
    // priority, not the summed chain weight used for bucketing.
    final List<ResultNode> ret = new LinkedList<>();

    for (ResultNode tmp : rankResults(container)) {
      if (tmp.getPriority() >= weight) {
        ret.add(tmp);
      }
    }

    return ret;
  }

  /**
   * Executes ranking. Returns the results of the highest-ranked bucket and marks them and their hosts or parents
   * as resolved.
   *
   * @param container The result container holding all the results.
   *
   * @return The results of the highest-ranked bucket
   */
  public List<ResultNode> rankResults(final ResultContainer container) {
    final List<ResultNode> ret = new LinkedList<>();

    // Collect all results, hold them in a set and initialize their priorities
    Set<ResultNode> results = new LinkedHashSet<>();
    // Priorities must be assigned before the loop below, because sumDepthWeight reads them from
    // the node and its ancestors.
    collectResults(container, results);

    // sort all results to sets depending on their overall-complete-ranking
    TreeMap<Integer, List<ResultNode>> levels = new TreeMap<>(Collections.reverseOrder());
    for (ResultNode node : results) {
      // The bucket key is the summed priority along the host-or-parent chain. For example, a node
      // with priority 2, a parent with 5 and a root with 1 gets key 8. The map is in reverse
      // order, so its first entry is the highest key.
      addToBucket(levels, node, sumDepthWeight(node));
    }

    // Post-decrement means only the first entry sees remainder equal to 10. Every later entry sees
    // 9, 8, and so on, and is skipped.
    int remainder = 10;

    // check all roots in the order of the sets
    for (Map.Entry<Integer, List<ResultNode>> rules : levels.entrySet()) {
      // only the highest-ranked bucket is taken
      if (remainder-- != 10) {
        continue;
      }

      for (ResultNode result : rules.getValue()) {
        // Ancestors shared by several selected results are marked once per result.
        markSelected(result);
        ret.add(result);
      }
    }

    // An empty container yields an empty list.
    return ret;
  }

  //------------------------------------------------------------------------------------------------------------------
  //  helper methods
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Assigns scores to all top-level results of the given container and collects the unresolved results in the
   * given set.
   *
   * @param container The Result to collect all results from
   * @param results   The set to put all results in
   */
  private void collectResults(final ResultContainer container, final Set<ResultNode> results) {
    Iterator<ResultNode> it = container.childIterator();
    while (it.hasNext()) {
      // The score returned for top-level results is not needed here; only the priorities set on
      // the nodes and the collected set matter.
      assignScore(it.next(), results);
    }
  }

  /**
   * Assigns priorities to the given result node and its children. Children are grouped by the name of the macro
   * they invoke; for each group and for the dependency children the highest weight of a matched child is added.
   * Results that are neither matched nor fixed are added to the given set.
   *
   * @param result  The result node to begin the traversal.
   * @param results The set collecting the unresolved result nodes.
   *
   * @return The computed weight
   */
  private int assignScore(final ResultNode result, final Set<ResultNode> results) {
    // The score is the node's own literal weight, plus the best matched child per macro-name
    // group, plus the best matched dependency child. For example, literals 3, a group with matched
    // scores 4 and 6, and a best dependency of 2 give 3 + 6 + 2 = 11.
    int childWeight = 0;
    int score = sumLiteralWeight(result);
    Map<String, List<ResultNode>> groupedByMacroInv = new LinkedHashMap<>();

    // group the children by the name of the macro they invoke
    if (result.getChildCount() > 0) {
      for (ResultNode child : result.getChildren()) {
        MacroInvocation tmp = child.getMapping().getIncludedRootNode();
        // Children without a macro invocation are neither grouped nor scored.
        if (tmp != null) {
          String name = tmp.getCallee().getName();

          List<ResultNode> childs = groupedByMacroInv.get(name);
          if (childs != null) {
            childs.add(child);
          } else {
            List<ResultNode> nodes = new LinkedList<>();
            nodes.add(child);
            groupedByMacroInv.put(name, nodes);
          }
        }
      }
    }

    // A node that is neither matched nor fixed is collected and its subtree is not visited, so its
    // children's priorities are left unchanged.
    if (result.isMatched() || result.getProcessor().isModified()) {
      for (List<ResultNode> children : groupedByMacroInv.values()) {
        // if the result or any child is matched, only matched children are scored
        boolean onlyMatched = result.isMatched() || anyMatched(children);
        int max = 0;
        for (ResultNode child : children) {
          boolean got = !onlyMatched || child.isMatched();

          if (got) {
            int rtnVal = assignScore(child, results);
            // Unmatched children are still scored, so they get a priority and may be collected,
            // but they never raise the group maximum.
            if (child.isMatched() && rtnVal > max) {
              max = rtnVal;
            }
          }
        }
        childWeight += max;
      }

      // collect the dependency children
      final List<ResultNode> depChildren = new LinkedList<ResultNode>();
      if (result.getDependencyChildCount() > 0) {
        for (ResultNode child : result.getDependencyChildren()) {
          depChildren.add(child);
        }
      }

      boolean onlyMatched = result.isMatched() || anyMatched(depChildren);
      int max = 0;
      for (Iterator<ResultNode> it = depChildren.iterator(); it.hasNext(); ) {
        ResultNode child = it.next();
        boolean got = !onlyMatched || child.isMatched();

        if (got) {
          int rtnVal = assignScore(child, results);
          if (child.isMatched() && rtnVal > max) {
            max = rtnVal;
          }
        }
      }

      childWeight += max;
    } else {
      // The set keeps first-seen order and ignores a node reached twice.
      results.add(result);
    }

    score += childWeight;

    // This is the subtree score; sumDepthWeight adds the ancestors' priorities on top of it.
    result.setPriority(score);
    return score;
  }

  /**
   * Determines whether any of the given results is matched.
   *
   * @param results The results to be checked
   *
   * @return <code>true</code> if at least one result is matched, <code>false</code> otherwise
   */
  private boolean anyMatched(final List<ResultNode> results) {
    for (ResultNode tmp : results) {
      if (tmp.isMatched()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sums up the weights of all LiteralElements of the given result.
   *
   * @param result The result to sum all weights from
   *
   * @return The summed weight
   */
  private int sumLiteralWeight(final ResultNode result) {
    int ret = 0;
    // Only LiteralElement entries carry weight; all other entry kinds count as zero.
    List<Element2> entries = ParseResult.collectEntriesOf(result);

    for (Element2 tmp : entries) {
      if (tmp instanceof LiteralElement) {
        ret += ((LiteralElement) tmp).length2();
      }
    }

    return ret;
  }

  /**
   * Traverses the Results hierarchy from leaf to root and collects the weights of all parent results.
   *
   * @param result The lowest-level result node to begin the summation of
   *
   * @return The sum of all the weights all parent result nodes have
   */
  private int sumDepthWeight(final ResultNode result) {
    int ret = 0;
    ResultNode tmpRes = result;

    // The node's own priority is included. A dependency host takes precedence over the parent, and
    // the walk ends at a node with neither.
    while (tmpRes != null) {
      ret += tmpRes.getPriority();

      // follow the dependency host if there is one, otherwise the parent
      if (tmpRes.getDependencyHost() != null) {
        tmpRes = tmpRes.getDependencyHost();
      } else {
        tmpRes = tmpRes.getParentNode();
      }
    }

    return ret;
  }

  /**
   * Adds the result to the "bucket" that corresponds to the given priority.
   *
   * @param buckets  The buckets containing the assignments of weight ranges to nodes.
   * @param result   The result node to add.
   * @param priority The complete ranking of the result.
   */
  private void addToBucket(final TreeMap<Integer, List<ResultNode>> buckets, final ResultNode result,
                           final int priority) {
    // Nodes with equal totals share one bucket in insertion order.
    List<ResultNode> entries = buckets.get(priority);
    if (entries == null) {
      entries = new LinkedList<>();
      buckets.put(priority, entries);
    }
    entries.add(result);
  }

  /**
   * Marks the given result and all its dependency hosts or parents as resolved.
   *
   * @param result The result node to be flagged.
   */
  private void markSelected(final ResultNode result) {
    // Recursion stops past the root. It follows the same host-before-parent path as
    // sumDepthWeight.
    if (result == null) {
      return;
    }

    result.setResolved(true);

    ResultNode tmp = result.getDependencyHost();
    if (tmp != null) {
      markSelected(tmp);
    } else {
      markSelected(result.getParentNode());
    }
  }
}
