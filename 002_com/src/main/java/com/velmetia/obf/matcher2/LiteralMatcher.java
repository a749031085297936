/*
 * Checks whether the source at the tree node's depth starts with a variable's string value. On a
 * match, the value is stored on the element, the depth moves past the literal, and true is
 * returned. Otherwise the node is invalidated and records a convention binding that names the
 * element's symbol.
 */
package com.velmetia.obf.matcher2;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.convention.ConventionBinding;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.TerminalElement;

public final class LiteralMatcher
{
  public boolean match(TreeNode currentNode, TerminalElement matcher, SingleVariableAccess matchable, WalkContext context)
  {
    matcher.setByMatcher(true);
    int depth      = currentNode.getDepth();
    String literal = matchable.getValue().asString();

    TextSource input = context.getSource();

    if ( !input.getContent().startsWith(literal, depth) )
    {
      currentNode.setReadOnly(false);
      currentNode.invalidate();
      ConventionBinding mappings = new ConventionBinding();
      mappings.setSecondary(matcher.getSymbol());
      currentNode.containsRule(mappings);
      return false;
    }
    // For example, the literal "end" matched at depth 7 leaves the depth at 10.
    matcher.setValue(matchable.getValue());
    // advance past the matched literal
    currentNode.setDepth(depth + literal.length());

    return true;
  }
}
