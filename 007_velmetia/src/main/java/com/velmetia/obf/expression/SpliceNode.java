package com.velmetia.obf.expression;

import com.velmetia.ast.TreeNode;

/**
 * A node whose content takes its place in its parent.
 */
public abstract class SpliceNode extends TreeNode
{
  /** The content: its first child. */
  public TreeNode getContent()
  {
    return getFirstChild();
  }
}
