/*
 * Gives strategies one shared failure exception built at construction and a helper that walks a
 * node's parent chain to its resolved connection. Visit and completion hooks are left empty.
 */
package com.velmetia.fragment;

import com.velmetia.obf.mapping.Connection;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.codegen.frontend.matching.ResultNode;

public abstract class StrategyBase extends SearchStrategy
{
  /**
   * One instance per strategy; subclasses set its retry count before each throw.
   */
  protected final FragmentFinder.BacktrackException failure;
  protected static final byte MIN_BYTE = -128;
  protected static final byte MAX_BYTE = 127;

  public StrategyBase(FragmentFinder graph, ErrorReporter options)
  {
    super(graph, options);

    this.failure = new FragmentFinder.BacktrackException("" + getClass().getSimpleName() + " hurt", true);
  }

  /**
   * Returns the first connection up the parent chain that has a resolved target. Returns null when
   * the chain ends, either with no parent node or with no parent link, before one is found.
   */
  protected final Connection findResolvedReference(ResultNode node)
  {
    Connection c = node.getMapping();
    if (c.getResolvedTarget() != null) {
      return c;
    }
    ResultNode parent = c.getParentNode();
    if ((parent == null) || (c.getParentLink() == null))
      return null;
    return findResolvedReference(parent);
  }

  @Override
  public void onNodeVisit(FragmentFinder.SearchStep head, FragmentFinder.FragmentGraph graph)
  {
  }

  @Override
  public void onNodeCompleted(int id, FragmentFinder.FragmentGraph graph)
  {
  }
}
