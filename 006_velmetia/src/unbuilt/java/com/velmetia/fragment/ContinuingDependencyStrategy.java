/*
 * Searches for dependency chains by letting a node continue the choice of an earlier node on the
 * search stack. markCandidates flags nodes whose group has bindings in the options and indexes
 * them by group. collectDependencies gathers the stack positions a new head may attach to and
 * assignChoice picks the first one that fits. nextDependentNode and pushDependentNode then look
 * for a compatible node to continue with, and a failed search throws the shared failure exception
 * with a retry count. Results of pair checks are cached through the conflict analyzer, and nodes
 * found to have no possible partner are marked not completable.
 */
package com.velmetia.fragment;

import com.velmetia.obf.connection.ConnectionGroup;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.fragment.FragmentFinder.FragmentGraph;
import com.velmetia.obf.mapping.Connection;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.printing.GraphPrinter;
import com.velmetia.codegen.frontend.matching.ResultNode;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.Collections;
import java.util.Set;
import java.util.Stack;

public final class ContinuingDependencyStrategy extends StrategyBase
{
  /**
   * Supplies the cached pair marks and the reason-link check used by isCompatible.
   */
  private final ConflictAnalyzer checker;

  private static final int NO_INDEX = -1;

  public ContinuingDependencyStrategy(ConflictAnalyzer checker, FragmentFinder graph, ErrorReporter options)
  {
    super(graph, options);

    this.checker = checker;
  }

  /**
   * Nodes whose group is not a key of the bindings map stay unflagged and are ignored by this
   * strategy. Example: nodes 0 and 2 in bound group G give groupIndices[G] = [0, 2] and flags true
   * at 0 and 2. Lists are appended to, not cleared, so this is meant to run once per graph.
   */
  @Override
  public void markCandidates(FragmentGraph graph)
  {
    Set clauses = ReversePlugin.getInstance().getOptions().getGroupBindings().keySet();
    ResultNode[] nodes = graph.nodes;
    graph.candidateFlags = new boolean[nodes.length];
    for (int i = 0; i < nodes.length; i++)
    {
      Connection c = nodes[i].getMapping();
      ConnectionGroup g = c.getGroup();
      if (clauses.contains(g))
      {
        TIntArrayList list = graph.groupIndices.get(g);
        if (list == null)
        {
          list = new TIntArrayList();
          graph.groupIndices.put(g, list);
        }

        list.add(i);

        graph.candidateFlags[i] = true;
      }
    }
  }

  /**
   * True while the head has a further entry in candidateIndices after candidatePos and has not
   * been marked not completable.
   */
  public boolean hasNextCandidate(FragmentFinder.SearchStep head, FragmentGraph graph)
  {
    if ((head == null) || (head.candidateIndices == null))
      return false;

    if (graph.isNotCompletable(head.nodeIndex))
      return false;

    return head.candidatePos + 1 < head.candidateIndices.size();
  }

  /**
   * Walks candidateIndices from startIndex. A -1 entry makes a fresh root choice point; any other
   * entry is a stack position whose choice point must accept this node's group and be compatible
   * with it. Because collectStackIndices always ends its list with -1, a scan starting inside the
   * list reaches a result at the latest there. The exception is thrown only when startIndex is not
   * below the list size.
   */
  public boolean assignChoice(int startIndex, FragmentFinder.SearchStep step, FragmentGraph graph)
  {
    ResultNode node = graph.nodes[step.nodeIndex];
    int max = step.candidateIndices.size();

    for (int i = startIndex; i < max; i++)
    {
      int j = step.candidateIndices.getQuick(i);
      if (j == -1)
      {
        step.choicePoint = new ChoicePoint(node.getIndex(), graph);
        step.candidatePos = i;
        return true;
      }

      FragmentFinder.SearchStep otherStep = graph.stack.get(j);
      ChoicePoint point = otherStep.choicePoint;
      if ((!point.isCandidateType(node.getMapping().getGroup())) || 
        (!(isCompatible(graph.nodes[otherStep.nodeIndex], node, graph)))) continue;

      // The new point is a child of the matched one, so its candidates are narrowed from that
      // point's set.
      step.choicePoint = new ChoicePoint(point, step.nodeIndex, graph);
      step.candidatePos = i;
      return true;
    }

    throw new IllegalStateException();
  }

  /**
   * Finds the nearest step that still offers a choice, then pushes a continuing step for the first
   * fitting node and passes control on to the finder's current strategy. With no step to backtrack
   * to, nothing is pushed.
   */
  @Override
  public void pushDependentNode(FragmentGraph graph)
    throws FragmentFinder.BacktrackException
  {
    Stack stack = graph.stack;
    int fallbackIndex = findBacktrackIndex(stack.size(), graph, new TIntHashSet());
    if (fallbackIndex == -1) {
      return;
    }
    ResultNode[] nodes = graph.nodes;
    FragmentFinder.SearchStep backtrackStep = (FragmentFinder.SearchStep) stack.get(fallbackIndex);
    ChoicePoint backtrackPoint = backtrackStep.choicePoint;

    int candidateIndex = findAlternative(backtrackStep, graph, 0);
    if (candidateIndex <= -1)
    {
      // The same exception instance is reused on every failure; only retryCount changes.
      failure.retryCount = 1;
      throw failure;
    }

    FragmentFinder.SearchStep newStep = new FragmentFinder.SearchStep();
    newStep.nodeIndex = candidateIndex;
    newStep.kind = FragmentFinder.StepKind.CONTINUING_THIS_DEPENDENCY;
    // Searching for the next alternative resumes after this node; see continuationIndex.
    newStep.resumeIndex = (candidateIndex + 1);
    newStep.choicePoint = new ChoicePoint(backtrackPoint, candidateIndex, graph);
    stack.push(newStep);

    if (debugEnabled)
    {
      StringBuilder nodeList = GraphPrinter.describe(nodes[candidateIndex], false, false);
      options.log(LogMessage.CONTINUING_THIS_DEPENDENCY_CHOOSING_NODE, new Object[] { Integer.valueOf(candidateIndex), nodeList });
    }

    this.graph.getStrategy().pushDependentNode(graph);

  }

  /**
   * Only acts when the head has no choice point or one that still has candidates. Terminal and
   * non-candidate heads pass. Otherwise the head fails with retryCount 1 when no node at all can
   * continue it.
   */
  @Override
  public void checkBacktrack(FragmentGraph graph)
    throws FragmentFinder.BacktrackException
  {
    FragmentFinder.SearchStep head = graph.stack.peek();

    if ((head.choicePoint == null) || 
      (!(head.choicePoint.hasNoCandidates())))
    {
      int nodeIndex = head.nodeIndex;
      ResultNode node = graph.nodes[nodeIndex];

      if (node.isTerminal()) {
        return;
      }

      if (!(isCandidate(nodeIndex, graph))) {
        return;
      }

      int backtrackIndex = findAlternative(head, graph, 0);
      if (backtrackIndex > -1)
      {
        return;
      }

      if (debugEnabled)
      {
        StringBuilder nodeList = GraphPrinter.describe(node, false, false);
        options.log(LogMessage.CONTINUING_THIS_DEPENDENCY_BACKTRACKING, new Object[] { nodeList });
      }

      failure.retryCount = 1;
      throw failure;
    }
  }

  /**
   * Like pushDependentNode but returns the step instead of pushing it, and resumes the scan after
   * the node chosen by prev. Example: stack size 6 and backtrack step at 2 with no alternative set
   * retryCount to 6 - 2 = 4.
   */
  @Override
  public FragmentFinder.SearchStep nextDependentNode(FragmentFinder.SearchStep prev, FragmentGraph graph)
    throws FragmentFinder.BacktrackException
  {
    int stackSize = graph.stack.size();

    int backtrackIndex = findBacktrackIndex(stackSize, graph, new TIntHashSet());
    if (backtrackIndex == -1) {
      return null;
    }

    FragmentFinder.SearchStep backtrackStep = graph.stack.get(backtrackIndex);
    ChoicePoint backtrackPoint = backtrackStep.choicePoint;
    ResultNode[] nodes = graph.nodes;

    int candidateIndex = findAlternative(backtrackStep, graph, continuationIndex(prev));
    if (candidateIndex <= -1)
    {
      if (debugEnabled)
      {
        ResultNode node = nodes[backtrackStep.nodeIndex];
        StringBuilder nodeList = GraphPrinter.describe(node, false, false);
        options.log(LogMessage.CONTINUING_THIS_DEPENDENCY_BACKTRACKING_2, new Object[] { Integer.valueOf(stackSize - backtrackIndex), nodeList });
      }

      failure.retryCount = (stackSize - backtrackIndex);
      throw failure;
    }

    if (debugEnabled)
    {
      StringBuilder nodeList = GraphPrinter.describe(nodes[candidateIndex], false, false);
      options.log(LogMessage.CONTINUING_THIS_DEPENDENCY_CHOOSING_NODE, new Object[] { Integer.valueOf(candidateIndex), nodeList });
    }

    FragmentFinder.SearchStep newStep = new FragmentFinder.SearchStep();
    newStep.nodeIndex = candidateIndex;
    newStep.kind = FragmentFinder.StepKind.CONTINUING_THIS_DEPENDENCY;
    newStep.choicePoint = new ChoicePoint(backtrackPoint, candidateIndex, graph);
    newStep.resumeIndex = (candidateIndex + 1);
    return newStep;
  }

  /**
   * Only a previous continuing step gives a resume point; anything else restarts the scan at node
   * 0.
   */
  private int continuationIndex(FragmentFinder.SearchStep prev)
  {
    return ((prev == null) || (prev.kind != FragmentFinder.StepKind.CONTINUING_THIS_DEPENDENCY)) ? 0 : prev.resumeIndex;
  }

  /**
   * Returns the first node from continuationIndex on that is not the step's own node, not
   * excluded, flagged as a candidate, of a group the step's choice point accepts and compatible
   * with the step's node, skipping nodes already marked not completable. Returns -1 if none is
   * left.
   */
  private int findAlternative(FragmentFinder.SearchStep backtrackStep, FragmentGraph graph, int continuationIndex)
  {
    boolean isCandidateAvailable = false;
    ResultNode[] nodes = graph.nodes;

    ChoicePoint backtrackPoint = backtrackStep.choicePoint;
    int nodeIndex = backtrackStep.nodeIndex;
    ResultNode backtrackNode = nodes[nodeIndex];
    int length = nodes.length;
    for (int i = continuationIndex; i < length; i++)
    {
      if ((nodeIndex != i) && (!(graph.isExcluded(i))) && 
        (isCandidate(i, graph)))
      {
        ResultNode candidateNode = nodes[i];
        if ((backtrackPoint.isCandidateType(candidateNode.getMapping().getGroup())) && 
          (isCompatible(backtrackNode, candidateNode, graph)))
        {
          // A matching but not completable node still counts as available, so the backtrack node
          // is not marked.
          if (!(graph.isNotCompletable(i)))
            return i;
          isCandidateAvailable = true;
        }
      }
    }

    // No matching node exists at all, so the node can never be completed
    if (!(isCandidateAvailable))
    {
      if (debugEnabled)
      {
        StringBuilder nodeList = GraphPrinter.describe(backtrackNode, false, false);
        options.log(LogMessage.CONTINUING_THIS_DEPENDENCY_NODE_NOT_COMPLETABLE, new Object[] { nodeList });
      }
      graph.setNotCompletable(nodeIndex, true);
    }

    return -1;
  }

  // Walks the stack downwards to the nearest step that still offers a choice
  private int findBacktrackIndex(int start, FragmentGraph graph, TIntHashSet indices)
  {
    int fallbackIndex = NO_INDEX;
    Stack stack = graph.stack;

    for (int i = start - 1; i >= 0; i--)
    {
      FragmentFinder.SearchStep step = (FragmentFinder.SearchStep) stack.get(i);
      // Steps whose candidate has a parent are never chosen as backtrack points.
      if ((step.candidate != null) && (step.candidate.getParent() != null))
        continue;

      ChoicePoint point = step.choicePoint;
      if (point == null)
      {
        if (!(isCandidate(step.nodeIndex, graph)))
          continue;
        fallbackIndex = i;
        break;
      }
      if (point.hasNoCandidates())
      {
        for (ChoicePoint pred = point.getParent(); pred != null; pred = pred.getParent())
        {
          indices.add(pred.getNodeIndex());
        }

      }
      else
      {
        if (indices.contains(step.nodeIndex))
          continue;
        for (ChoicePoint pred = point.getParent(); pred != null; pred = pred.getParent())
        {
          indices.add(pred.getNodeIndex());
        }

        fallbackIndex = i;
        break;
      }
    }

    return fallbackIndex;
  }

  @Override
  public boolean isCandidate(int nodeIndex, FragmentGraph graph)
  {
    return graph.candidateFlags[nodeIndex];
  }

  /**
   * Continuing steps already have a choice point from their creator, so only other candidate steps
   * get one here.
   */
  @Override
  public void collectDependencies(FragmentFinder.SearchStep head, FragmentGraph graph)
  {
    if (head.kind == FragmentFinder.StepKind.CONTINUING_THIS_DEPENDENCY) {
      return;
    }

    if (!(isCandidate(head.nodeIndex, graph)))
      return;
    head.candidateIndices = collectStackIndices(graph);
    assignChoice(0, head, graph);
  }

  /**
   * Chains findBacktrackIndex from the stack top, each call starting at the previous result with
   * the same set. Example: hits at 3 and 1 give [3, 1, -1]; the final -1 is always appended and
   * acts as the root choice.
   */
  private TIntArrayList collectStackIndices(FragmentGraph graph)
  {
    TIntHashSet set = new TIntHashSet();
    TIntArrayList list = new TIntArrayList();
    int index = graph.stack.size();
    while (index != -1)
    {
      index = findBacktrackIndex(index, graph, set);
      list.add(index);
    }

    return list;
  }

  // Results are cached per node pair: 0 means not yet checked, Byte.MAX_VALUE means compatible
  private boolean isCompatible(ResultNode node, ResultNode otherNode, FragmentGraph graph)
  {
    int i = otherNode.getIndex();
    int j = node.getIndex();
    if (node.isTerminal())
    {
      byte checkResult = this.checker.getMark(i, j, graph);
      switch (checkResult)
      {
      case 0: boolean bool = this.checker.checkReasonLinks(otherNode, node, i, j, null, Collections.emptyList());
        this.checker.setMark(bool, i, j, graph);
        return bool;
      case Byte.MAX_VALUE: return true;
      }

      return false;
    }
    if (otherNode.isTerminal())
    {
      byte checkResult = this.checker.getMark(j, i, graph);
      switch (checkResult)
      {
      case 0: boolean bool = this.checker.checkReasonLinks(node, otherNode, j, i, null, Collections.emptyList());
        this.checker.setMark(bool, j, i, graph);
        return bool;
      case Byte.MAX_VALUE: return true;
      }

      return false;
    }
    return true;
  }
}
