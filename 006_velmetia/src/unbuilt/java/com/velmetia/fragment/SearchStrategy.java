/*
 * Defines the hooks a fragment search calls on its strategy: choosing and pushing dependent nodes,
 * checking for backtracking, and visiting and completing nodes. Strategies report failure by
 * throwing BacktrackException. Default hooks accept every node and do nothing.
 */
package com.velmetia.fragment;

import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.messages.ProblemType;

public abstract class SearchStrategy
{
  protected final ErrorReporter options;

  protected final FragmentFinder graph;
  /**
   * Read once at construction, so later changes to the reporter's level are not seen.
   */
  protected final boolean debugEnabled;

  public SearchStrategy(FragmentFinder graph, ErrorReporter options)
  {
    this.graph = graph;
    this.options = options;

    this.debugEnabled = this.options.isEnabled(ProblemType.MessageSeverity.DEBUG);
  }
  /**
   * Default: every node takes part in the search.
   */
  public boolean isCandidate(int index, FragmentFinder.FragmentGraph graph) {
    return true;
  }

  /**
   * Default: no dependencies are gathered for the step.
   */
  public void collectDependencies(FragmentFinder.SearchStep step, FragmentFinder.FragmentGraph graph)
  {
  }

  public void onStart(FragmentFinder.FragmentGraph graph)
    throws FragmentFinder.BacktrackException
  {
  }

  public abstract FragmentFinder.SearchStep nextDependentNode(FragmentFinder.SearchStep step, FragmentFinder.FragmentGraph graph)
    throws FragmentFinder.BacktrackException;

  public abstract void pushDependentNode(FragmentFinder.FragmentGraph graph)
    throws FragmentFinder.BacktrackException;

  public abstract void checkBacktrack(FragmentFinder.FragmentGraph graph)
    throws FragmentFinder.BacktrackException;

  public void onFinish(FragmentFinder.FragmentGraph graph)
  {
  }

  public abstract void onNodeVisit(FragmentFinder.SearchStep step, FragmentFinder.FragmentGraph graph);

  public abstract void onNodeCompleted(int index, FragmentFinder.FragmentGraph graph);

  public abstract void markCandidates(FragmentFinder.FragmentGraph graph);
}
