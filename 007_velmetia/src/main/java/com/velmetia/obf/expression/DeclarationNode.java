package com.velmetia.obf.expression;

import com.velmetia.ast.TreeNode;

/**
 * A declaration, whose initializer (its first child, if any) takes its place.
 */
public abstract class DeclarationNode extends TreeNode
{
  public boolean hasNoInitializer()
  {
    return getChildCount() == 0;
  }

  public TreeNode getInitializer()
  {
    return getFirstChild();
  }
}
