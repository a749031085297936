/*
 * Matches a group of terminals in order by recursive search. The inner Expander tries each
 * terminal's constraint at every offset it accepts and recurses into the next terminal from there.
 * A shared states array records how many characters each terminal took. When the last terminal is
 * accepted, a RuleNode is built with a copy of those lengths, after a literal match of the
 * left-hand definition when one exists. More than 15 results are reported through the error
 * reporter unless the template is generated, and all results are applied together.
 */
package com.velmetia.obf.matcher2;

import com.velmetia.ast.TextNode;
import com.velmetia.grammar.component.CharElement;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.rule.RuleNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.matcher.AbstractMatcher;
import com.velmetia.obf.matcher.GroupMatcher;
import com.velmetia.obf.messages.AnalysisMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;
import com.velmetia.adapters.ReversePlugin;

import java.util.ArrayList;
import java.util.List;

public final class VariantMatcher extends AbstractMatcher implements GroupMatcher
{
  private final LiteralRule node;
  private final TextNode    element;
  private final com.velmetia.ast.TreeNode tag;
  private final boolean anchorEnd;

  private static final long serialVersionUID = 1L;


  public VariantMatcher(LiteralRule resolvedLeftHand, boolean anchorEnd)
  {
    this.anchorEnd = anchorEnd;

    // A null rule leaves node, element and tag null. Expander then builds plain RuleNodes without
    // a definition match, and no delimiter limit applies.
    if (resolvedLeftHand != null)
    {
      this.node     = resolvedLeftHand;
      this.element  = node.getDefinition();
      this.tag      = element.getDeepestLastNode();
    }
    else
    {
      this.node     = null;
      this.element  = null;
      this.tag      = null;
    }
  }

  @Override
  protected boolean allowsMultiple()
  {
    return true;
  }


  @Override
  public boolean match(TerminalElement[] matchers, TreeNode node, WalkContext context)
  {
    TextSource input = context.getSource();

    Expander expander = new Expander(matchers, input, node, context);

    int initialDepth   = node.getDepth();
    int end            = expander.width;
    int inputSize      = expander.text.length;
    ErrorReporter eb   = context.getReporter();

    final List<RuleNode> nodes = new ArrayList<>();
    // There is one slot per terminal, and expand overwrites the slots as it tries other branches.
    final int[] states = new int[matchers.length];

      expander.expand(initialDepth, 0, states, nodes, eb);

    // Only the count is checked here; all variants are still applied below.
    if(nodes.size() > 15) // report logic
    {
      StringBuilder names = new StringBuilder();
      Template matchTemplate = describeVariants(names, matchers);

      // Generated templates are not reported. A null template is reported, with a placeholder
      // name.
      if(matchTemplate == null || !matchTemplate.isGenerated())
      {
        String matcherTemplateName = matchTemplate !=null ? matchTemplate.getDisplayName() : "<error accessing template name>";

        // printout excerpt from source
        int currLen = input.getContent().length();
        int maxFrameSize = 50;
        // The excerpt spans at most 50 characters from the start depth and is cut at the end of
        // the content; depth 100 in 120 characters gives 20.
        int maxIndex = (initialDepth + maxFrameSize) > currLen ? currLen : (initialDepth + maxFrameSize);
        String source = TemplateUtil.escapeControlChars(input.getContent().substring(initialDepth, maxIndex));

        // report
        eb.report(AnalysisMessage.ABSTRACT_MATCHER_TOO_MANY_VARIANTS_FOUND, new Object[]{nodes.size(), names,  matcherTemplateName, initialDepth, source});
      }
    }
    applyVariants(nodes, initialDepth, node, context, matchers);

    return false;
  }

  private class Expander
  {
    /**
     * Expander holds per-call values, while node, element, anchorEnd and matchCache come from the
     * enclosing matcher.
     */
    private final TerminalElement[] matchers;
    private final int width;
    private final char[] text;
    private final TextSource  input;
    private final int         start;
    private final boolean     anchored;
    private final int whitespaceMode;

    public Expander(TerminalElement[] matchers, TextSource input, TreeNode node, WalkContext context)
    {
      this.matchers     = matchers;
      this.input        = input;
      start             = node.getDepth();
      text              = input.getChars();
      whitespaceMode    = ReversePlugin.getInstance().getOperationRunner().getConfig().getWhitespaceMode();

      int width = 0;

      // width starts as the sum of minimum lengths over the terminals that have a constraint.
      for(TerminalElement m : matchers)
      {
        Component criterion = m.getConstraint();

        if(criterion != null)
        {
          width += criterion.minLength();
        }
      }
      // The first terminal's resolution is cast to LiteralElement, so matchers must hold at least
      // one element.
      LiteralElement firstLiteral = (LiteralElement) this.matchers[0].resolveWithFlags(false, true, false, context);

      boolean anchored;

      // if skipping spaces -> decrease the width - otherwise increase the widht
      if(width == 0 && firstLiteral != null && ((TextNode)firstLiteral.getSymbol()).isMultiline() && (element == null || element.isHidden()))
      {
        // Anchoring applies only when the terminals need no characters, the first literal's symbol
        // is multiline, and the definition is absent or hidden. In that case one character less of
        // the definition is counted, so an index of 4 adds 3.
        anchored = true;

        if(element != null && element.getIndex() > 0) // -1 to compensate for skip
        {
          width += element.getIndex() - 1;
        }
      }
      else
      {
        anchored = false;

        if (element != null)
        {
          width += element.getIndex();
        }
      }
      this.anchored = anchored;
      this.width    = width;
    }

    private void expand(int previousLength, int currentExpressionIndex, int[] states, List<RuleNode> nodes, ErrorReporter eb)
    {
      // This local hides the enclosing element field, so below the definition is reached as
      // VariantMatcher.this.element.
      TerminalElement element = matchers[currentExpressionIndex];
      Component m = element.getConstraint();
      Component constraint = m != null ? m.newState() : null;
      int inputSize = text.length;
      if(constraint instanceof CharElement)
      {
        CharElement charElement = (CharElement)constraint;
        int minimumLength = constraint.minLength();

        // This check uses start, the group's first offset, rather than previousLength.
        if (start + minimumLength > inputSize)
        {
          // input is too small to match anything
          return;
        }
        charElement.reset(start, text);
      }
      // previous counts the characters this terminal has consumed, so previousLength + previous
      // equals offset whenever the state is checked.
      int previous = 0;
      // Without a constraint the state stays 0 at every offset, so the terminal accepts any length
      // from zero to the end of input.
      int state = constraint != null ? constraint.minLength() : 0;
      char c;
      int offset;
      //设置Subtree的Node接点
      int tagTilDepth = node != null ? node.getDelimiter() : -1;

      // The bound is inclusive, so a terminal may end exactly at the end of input.
      for(offset = previousLength; offset <= inputSize; ++offset)
      {
        switch(state)
        {
          case -1:
            return;
          case 0:
            // Records this terminal's length before recursing. With two terminals taking 2 and
            // then 3 characters, states holds {2, 3} when the last one accepts.
            states[currentExpressionIndex] = previous;
            if(currentExpressionIndex + 1 < matchers.length) // if it as no last then proceed to next
            {
              expand(previousLength + previous, currentExpressionIndex + 1, states, nodes, eb);
            }
            else // final
            {
              // When the mode is -1 and the constraint is nullable, a final end on a character of
              // code 32 or below is dropped.
              if(!(whitespaceMode == -1 && constraint != null && constraint.isNullable() && offset != inputSize && text[offset] <= 32))
              {
                if(node != null) // final node + Group Matcher
                {
                  // nlOnly is set in space-skipping mode, or at the first offset of an anchored
                  // group.
                  boolean nlOnly = whitespaceMode == -1;
                  if(anchored && offset == start) // skip whitespace at firsts
                  {
                    nlOnly = true;
                  }

                  LiteralElement[] matches = matchCache.matchAt(VariantMatcher.this.element, offset, input, nlOnly, false, node.isNonEmpty(), node.isCaseless());

                  if(matches != null)
                  {
                    for(LiteralElement mapping : matches)
                    {
                      // states is cloned because later branches overwrite the shared array.
                      RuleNode newNode = new RuleNode(offset, states.clone(), node, tag);
                      newNode.setAnnotation(mapping);
                      nodes.add(newNode);
                    }
                  }

                }
                else if(!anchorEnd || (anchorEnd && offset == inputSize)) // no group matcher and no end anchor or anchor line match
                {
                  nodes.add(new RuleNode(offset, states.clone(), node, tag));
                }
              }
            }
          // Case 0 falls through into this break, which only leaves the switch.
          default:
            break;
        }


        if(offset < inputSize)
        {
          ++previous;
          c     = text[offset];
          state = constraint != null ? constraint.advance(text, offset, c) : 0;
        }

        if(tagTilDepth != -1)
        {
          // Because the comparison is strict and comes after processing, offsets up to tagTilDepth
          // + 1 are tried; with 13, the scan stops after 14.
          if(tagTilDepth < offset)
          {
            break;
          }
        }
      }
    }
  }


}
