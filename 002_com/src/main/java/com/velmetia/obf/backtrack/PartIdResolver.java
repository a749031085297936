/*
 * Acts as a NodeWalker visitor that marks each reached node as matched. Outside root containers it
 * assigns the node a part id (its rank). The id is found by looking up the part-id binding through
 * the node's processor chain and then through its parent nodes. The first time a node outside the
 * known reachable set is visited, its path segments are recorded under it, and that widens which
 * nodes accept admits later.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.constraints.PathFinder;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.ast.Template;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PartIdResolver implements NodeWalker.NodeVisitor {

  private static final String PART_ID_KEY = "${fragment.partId}";
  /**
   * Distinct from -1, which marks a rank not yet resolved, so a failed lookup is stored and not
   * retried.
   */
  private static final int NOT_FOUND = -2;

  /**
   * Keys are only nodes that were not yet reachable when visited, in visit order.
   */
  private final Map<ResultNode, Set<ResultNode>> partsByRoot = new LinkedHashMap<>();

  private final Set<ResultNode> reachable = new HashSet<>();

  @Override
  public void visitRoot(ResultNode node, ResultContainer container) {
    container.setComplete(true);
  }

  @Override
  public boolean accept(ResultNode node) {
    // Nodes with no predecessor in any input mapping are always accepted; others only after an
    // earlier visit added them to the reachable set.
    if (!hasChildren(node)) {
      return true;
    }
    if (!reachable.contains(node)) {
      return false;
    }
    return true;
  }

  private boolean hasChildren(ResultNode node) {
    for (ParseNode pn : node.getInputMappings()) {
      if (pn.getPredecessorNode() != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void visitEdge(ResultContainer container, ResultNode from, ResultNode to, ErrorReporter reporter) {
    to.setMatched(true);
    // Part ids are only resolved for nodes inside non-root containers.
    if (!container.isRoot()) {
      resolvePart(to, reporter);
    }
    if (reachable.contains(to)) {
      return;
    }
    Set<ResultNode> segments = PathFinder.getInstance().collectSegments(to, true);
    reachable.addAll(segments);
    partsByRoot.put(to, segments);
  }

  private ResultNode resolvePart(ResultNode node, ErrorReporter reporter) {
    // Any rank other than -1 is kept, including NOT_FOUND, so a missing part id is reported once
    // per node.
    if (node.getRank() != -1) {
      return node;
    }

    Template rule = node.getMapping().getRule();
    // A rule at position -1 leaves the rank at -1 and the binding unset; visitEdge ignores the
    // return value.
    if (rule.getPosition() == -1) {
      return null;
    }
    // An empty rule binds the node to its parent rule.
    if (rule.isEmpty()) {
      node.setBinding(rule.getParent());
    } else {
      node.setBinding(rule);
    }

    Literal partIdName = ExpressionCache.getInstance().getExpression(PART_ID_KEY);
    int value = NOT_FOUND;
    ResultNode current = node;
    // Climbs parent nodes while the mapping has both a predecessor and a parent; the continue
    // simply re-tests the loop condition, which then ends the loop.
    while (value == NOT_FOUND) {
      value = findPartId(current, partIdName);
      if (value != NOT_FOUND) {
        continue;
      }
      ParseNode parseNode = current.getMapping();
      ResultNode predecessorNode = parseNode.getPredecessorNode();
      ResultNode parentNode = parseNode.getParentNode();
      if (predecessorNode == null || parentNode == null) {
        break;
      }
      current = parentNode;
    }
    if (value == NOT_FOUND) {
      reporter.report(LogMessage.RESULT_NODE_PARTIAL_MATCH_WITHOUT_PART_ID, new Object[] { rule });
    }
    // On failure the rank becomes NOT_FOUND (-2).
    node.setRank(value);
    return node;
  }

  private int findPartId(ResultNode node, Literal name) {
    // A non-negative rank already resolved on an ancestor is reused without searching its
    // processors.
    if (node.getRank() >= 0) {
      return node.getRank();
    }
    TreeNode processor = node.getProcessor();
    // The nearest processor binding that is a single-variable access wins, and its value is parsed
    // as a decimal int. A non-numeric value throws NumberFormatException.
    do {
      Expression expression = processor.getBinding(name);
      if (expression instanceof SingleVariableAccess) {
        return Integer.parseInt(((SingleVariableAccess)expression).getValue().asString());
      }
      processor = processor.getParent();
    } while (processor != null);
    return NOT_FOUND;
  }

  public Map<ResultNode, Set<ResultNode>> getPartsByRoot() {
    return partsByRoot;
  }
}
