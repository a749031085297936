/*
 * Tries a list of literal alternatives at each offset from the tree node's depth that a fresh copy
 * of the element constraint accepts. Each alternative that matches through matchCache adds one
 * RuleNode per returned LiteralElement, and all of them go to applyVariants together. The
 * TextMatcher start option decides whether the first offset is anchored and whether only that
 * offset is tried.
 */
package com.velmetia.obf.matcher2;

import com.velmetia.grammar.component.CharElement;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.rule.RuleNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.matcher.AbstractMatcher;
import com.velmetia.obf.matcher.Matcher2;
import com.velmetia.obf.matcher3.TextMatcher;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.TextNode;

import java.util.ArrayList;
import java.util.List;

public final class ChoiceMatcher extends AbstractMatcher implements Matcher2
{
  private final List<LiteralRule> alternatives;
  private final Component element;

  private final int whitespaceMode;
  private final int minWidth;

  private static final long serialVersionUID = 1L;


  public ChoiceMatcher(List<LiteralRule> alternatives, Component element)
  {
    this.alternatives = alternatives;
    this.element      = element;

    // The mode is read once, at construction. A value of -1 turns on skipping of accepted offsets
    // that sit on a character of code 32 or below when the constraint is nullable.
    this.whitespaceMode = ReversePlugin.getInstance().getOperationRunner().getConfig().getWhitespaceMode();

    int minimalWidth = Integer.MAX_VALUE;

    for (LiteralRule alternative : alternatives)
    {
      // minWidth is the smallest definition index among the alternatives and serves as the
      // shortest length; for indices 3, 5 and 2 it is 2.
      minimalWidth = Math.min(minimalWidth, alternative.getDefinition().getIndex());
    }

    minWidth = minimalWidth;
  }

  @Override
  public final boolean match(TerminalElement currentNode, TreeNode treeNode, WalkContext context)
  {
    TextSource input           = context.getSource();
    char[] inputArray          = input.getChars();
    int inputSize              = inputArray.length;

    int depth                  = treeNode.getDepth();

    TextMatcher.StartOption startOption   = TextMatcher.computeStartOption(currentNode, context);
    boolean nlOnly = false;
    boolean singleOnly = false;

    // A null start option means the terminal cannot start here, so the node is invalidated without
    // scanning.
    if(startOption != null)
    {
      nlOnly     = startOption.isSkipStart(); // if next is whitespace
      singleOnly = startOption.isRequireOptional();
    }
    else
    {
      treeNode.invalidate();
      return false  ;
    }



    int offset = depth;

    int minimumLength = minWidth;

    final List<RuleNode> nodes = new ArrayList<>();

    Component constraint = element.newState();
    if(constraint instanceof CharElement)
    {
      CharElement charElement = (CharElement)constraint;

      // When too little input is left for the shortest alternative, the match fails before reset
      // binds the constraint to the input at depth.
      if (depth + minimumLength > inputSize)
      {
        treeNode.invalidate();
        return false;
      }
      charElement.reset(depth, inputArray);
    }

    // The state drives the scan. A value of -1 ends it and applies what was found. A value of 0
    // means the text so far satisfies the constraint, so the alternatives are tried at this
    // offset. Any other value only advances.
    int state = constraint.minLength();

    for(offset = depth; (offset + minimumLength) <= inputSize; ++offset)
    {
      switch(state)
      {
        case -1:
          applyVariants(nodes, depth, treeNode, context, currentNode);
          return false;
        case 0:
          // offset != inputSize keeps the array read in bounds when the offset reaches the end,
          // which happens when minWidth is 0.
          if(whitespaceMode == -1 && constraint.isNullable() && offset != inputSize && inputArray[offset] <= 32)
          {
            //proceed
          }
          else
          {
            boolean anchor = false;

            if(nlOnly && offset == depth)
            {
              anchor = true;
            }

            for(LiteralRule alternative : alternatives)
            {
              TextNode defNode = alternative.getDefinition();

              LiteralElement[] alternativeOptions = matchCache.matchAt(defNode, offset, input, anchor, singleOnly, alternative.isNonEmpty(), alternative.isCaseless());
              if(alternativeOptions != null)
              {
                for(LiteralElement mapping : alternativeOptions)
                {
                  RuleNode runtimeNode = new RuleNode(depth, offset, alternative, defNode.getDeepestLastNode());
                  runtimeNode.setAnnotation(mapping);

                  nodes.add(runtimeNode); // add all possible variants
                }
              }
            }
          }
      }


      // With singleOnly, only the offset at depth is ever tried.
      if(singleOnly) break;
      if(offset < inputSize)
      {
        state = constraint.advance(inputArray, offset, inputArray[offset]);;
      }
    }

    applyVariants(nodes, depth, treeNode, context, currentNode); // apply the possible variants
    return false;
  }
}
