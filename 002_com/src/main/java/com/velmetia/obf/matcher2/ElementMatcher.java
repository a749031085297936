/*
 * Matches one literal rule at each offset from the tree node's depth that a fresh copy of a
 * character constraint accepts, with an upper bound on the end offset. The constructor looks for
 * an end tag, which is the text node just before the parent's definition. During match, that tag,
 * or else the rule's own delimiter, gives the last offset to try. Each LiteralElement from
 * matchCache becomes one RuleNode, and all of them are passed to applyVariants.
 */
package com.velmetia.obf.matcher2;

import com.velmetia.ast.FragmentOwner;
import com.velmetia.ast.TextNode;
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
import com.velmetia.obf.token.PatternToken;
import com.velmetia.obf.token.Token;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;
import com.velmetia.adapters.ReversePlugin;

import java.util.ArrayList;
import java.util.List;

public final class ElementMatcher extends AbstractMatcher implements Matcher2
{
  private final LiteralRule         node;
  private final Component          element;
  private final TextNode tag;

  private final int                 whitespaceMode;
  private final boolean allowsEmpty;

  private static final long serialVersionUID = 1L;


  public ElementMatcher(LiteralRule node, Component element, boolean allowsEmpty)
  {
    this.allowsEmpty = allowsEmpty;
    this.node     = node;
    this.element  = element;

    this.whitespaceMode = ReversePlugin.getInstance().getOperationRunner().getConfig().getWhitespaceMode();

    // A tag is found only for rules that have a parent. The parent's index locates its definition
    // in the rule's language, and a preceding TextNode sibling becomes the tag; any other sibling
    // leaves the tag null.
    FragmentOwner owner = this.node.getParent();

    if(owner != null)
    {
      TextNode defNode = this.node.getDefinition();

      com.velmetia.ast.TreeNode parent = defNode.findLanguage().findDefinition(owner.getIndex());
      com.velmetia.ast.TreeNode sibling = parent.getPreviousSibling();

      if(sibling instanceof TextNode)
      {
        tag = (TextNode)sibling;
      }
      else
      {
        // no end defined
        tag = null;
      }
    }
    else
    {
      // no end defined
      tag = null;
    }
  }

  @Override
  protected boolean allowsMultiple()
  {
    // Whether several variants may be applied follows the allowsEmpty flag given to the
    // constructor.
    return allowsEmpty;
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

    TextNode defNode = node.getDefinition();
    // The definition index serves as the shortest match length.
    int minimumLength = defNode.getIndex();

    Token startString = defNode.getStartLocation();

    if(nlOnly && startString instanceof PatternToken)
    {
      PatternToken pt = (PatternToken)startString;

      // When the start is skipped and the start token is a pattern that is not any-whitespace, one
      // character less is required; an index of 4 gives a minimum of 3.
      if(!pt.isAnyWhitespaces())
      {
        minimumLength--;
      }
    }


    int offset = depth;

    final List<RuleNode> nodes = new ArrayList<>();

    Component constraint = element.newState();
    if(constraint instanceof CharElement)
    {
      CharElement charElement = (CharElement)constraint;

      if (depth + minimumLength > inputSize)
      {
        treeNode.invalidate();
        return false;
      }
      charElement.reset(depth, inputArray);
    }

    int state = constraint.minLength();

    // 设置Subtree的Node接点
    int tagTilDepth = this.node.getDelimiter();
    // tagTilDepth is the last end offset to try, and -1 means no limit. When a tag is known, the
    // end resolved from the input's delimiters replaces the rule's delimiter.
    if (this.tag != null)
    {
      tagTilDepth = input.getDelimiters().resolveEnd(input, treeNode, this.tag, context);
    }
    // This local hides the field tag. It is the definition's deepest last node and becomes the tag
    // of every RuleNode built here.
    com.velmetia.ast.TreeNode tag = defNode.getDeepestLastNode();

    for(offset = depth; (offset + minimumLength) <= inputSize; ++offset)
    {
      switch(state)
      {
        case -1:
          applyVariants(nodes, depth, treeNode, context, currentNode);
          return false;
        case 0:
          // When whitespaceMode is -1 and the constraint is nullable, offsets on a character of
          // code 32 or below are passed over. The offset != inputSize test keeps the array read in
          // bounds.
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

            LiteralElement[] alternativeOptions = matchCache.matchAt(defNode, offset, input, anchor, singleOnly, node.isNonEmpty(), node.isCaseless());
            if(alternativeOptions != null)
            {
              for(LiteralElement mapping : alternativeOptions)
              {
                RuleNode runtimeNode = new RuleNode(depth, offset, node, tag);
                runtimeNode.setAnnotation(mapping);
                nodes.add(runtimeNode); // add variant node
              }
            }
          }
      }


      if(singleOnly) break;
      if(offset < inputSize)
      {
        state = constraint.advance(inputArray, offset, inputArray[offset]);;
      }

      // The check comes after the offset is processed, so the limit itself is still tried. From
      // depth 10 with tagTilDepth 13, offsets 10 through 13 are tried and the loop stops after 13.
      if(tagTilDepth != -1)
      {
        if(tagTilDepth <= offset)
        {
          break;
        }
      }
    }

    // This is reached when the input runs out, the limit is hit, or only one offset is allowed.
    applyVariants(nodes, depth, treeNode, context, currentNode);
    return false;
  }

}
