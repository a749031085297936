/*
 * Collects every end offset, from the tree node's depth to the end of input, that a fresh copy of
 * a constraint accepts. Each one becomes a RuleNode from depth with no rule, and all of them are
 * applied together. trailing limits the candidates to the end of input. skipSpaces is read once
 * from the configured whitespace mode and drops ends on characters of code 32 or below.
 */
package com.velmetia.obf.matcher2;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.CharElement;
import com.velmetia.grammar.rule.RuleNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.matcher.AbstractMatcher;
import com.velmetia.obf.matcher.Matcher2;
import com.velmetia.obf.tree.TerminalElement;
import com.velmetia.adapters.ReversePlugin;

import java.util.ArrayList;
import java.util.List;

public final class ZeroWidthMatcher extends AbstractMatcher implements Matcher2
{
  /**
   * This must be non-null, because match calls newState on it without a check.
   */
  private final Component element;
  private final boolean trailing;
  private final boolean skipSpaces;

  private static final long serialVersionUID = 1L;


  public ZeroWidthMatcher(Component element, boolean trailing)
  {
    this.element      = element;
    this.trailing     = trailing;
    this.skipSpaces   = ReversePlugin.getInstance().getOperationRunner().getConfig().getWhitespaceMode() == -1;
  }

  @Override
  public final boolean match(TerminalElement currentNode, TreeNode treeNode, WalkContext context)
  {
    char[] inputArray          = context.getSource().getChars();
    int inputSize              = inputArray.length;

    int depth                  = treeNode.getDepth();

    final List<RuleNode> nodes = new ArrayList<>();

    Component constraint = element.newState();
    if(constraint instanceof CharElement)
    {
      CharElement charElement = (CharElement)constraint;
      // Since the minimum is zero, this check fails only when depth lies beyond the input.
      int minimumLength = 0;

      if (depth + minimumLength > inputSize)
      {
        treeNode.invalidate();
        return false;
      }
      charElement.reset(depth, inputArray);
    }


    int state = constraint.minLength();
    com.velmetia.ast.TreeNode lastNode = currentNode.getSymbol().getDeepestLastNode();

    // The bound is inclusive, so the end of input is itself a candidate; with depth 3 in 8
    // characters, offsets 3 to 8 are tested.
    for(int offset = depth; (offset + 0) <= inputSize; ++offset)
    {
      switch(state)
      {
        // A state of -1 stops the scan and applies what has been found so far.
        case -1:
          applyVariants(nodes, depth, treeNode, context, currentNode);
          return false;
        case 0:
          // trailing accepts only end of input. skipSpaces accepts only offsets on a char above
          // 32; a trailing constraint is exempt from it, as end of input has no char.
          if((!trailing || (trailing && offset == inputSize)) && (!skipSpaces || trailing || (offset < inputSize && inputArray[offset] > 32)))
          {
            // With trailing set and an input length of 8, only the node ending at 8 is added, and
            // only if the state is 0 there.
            nodes.add(new RuleNode(depth, offset, null, lastNode)); // add all possible variants
          }
      }


      if(offset < inputSize)
      {
        state = constraint.advance(inputArray, offset, inputArray[offset]);;
      }
    }

    applyVariants(nodes, depth, treeNode, context, currentNode); // apply the possible variants
    return false;
  }
}
