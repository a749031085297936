/*
 * Tries every fragment of a sequence at the tree node's depth. Literal rules are matched through
 * matchCache, and each result becomes a RuleNode. The empty successor node instead gives a
 * zero-width RuleNode annotated with EMPTY_SENTINEL. Pattern rules get a child TreeNode whose
 * state, built by runSupplements, is pushed onto the context. An element already resolved on the
 * node sets the two flags passed to every literal match.
 */
package com.velmetia.obf.matcher2;

import com.velmetia.ast.IfStatement;
import com.velmetia.ast.TextNode;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.rule.PatternRule;
import com.velmetia.grammar.rule.RuleNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.matcher.AbstractMatcher;
import com.velmetia.obf.matcher.MatchStrategy;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.successor.SuccessorCollector;
import com.velmetia.obf.token.PatternToken;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;

import java.util.ArrayList;
import java.util.List;

public final class SequenceMatcher extends AbstractMatcher implements MatchStrategy
{
  private final List<FragmentSequence<?>> matchers;
  private final IfStatement actions;

  private static final long serialVersionUID = 1L;


  public SequenceMatcher(List<FragmentSequence<?>> matchers, IfStatement actions)
  {
    this.matchers = matchers;
    this.actions  = actions;
  }

  @Override
  protected boolean allowsMultiple()
  {
    return true;
  }

  @Override
  public boolean matches(TreeNode treeNode, WalkContext context)
  {
    TextSource input = context.getSource();

    int depth         = treeNode.getDepth();
    int end           = input.getChars().length;

    // --- seek out for contained rules - filter if around existing element ---
    Element2 existingBinding = treeNode.getResolvedElement(context);
    // A resolved non-terminal element is cast to LiteralElement, so any other kind of binding
    // fails with ClassCastException. An inverted literal sets the first flag. Otherwise the second
    // flag is set when the literal ends in a pattern token, so at most one flag is true. matchAt
    // receives the pattern-token flag where the other matchers pass anchor, and the inverted flag
    // where they pass singleOnly.
    boolean containsRuleMatchable       = false;
    boolean containsRuleWithoutMatchabe = false;

    if(existingBinding != null && !(existingBinding instanceof TerminalElement))
    {
      LiteralElement literal = (LiteralElement)existingBinding;
      containsRuleMatchable  = literal.isInverted();
      containsRuleWithoutMatchabe = containsRuleMatchable ? false : literal.getLiteralNode().getEndLocation() instanceof PatternToken;

    }

    List<RuleNode> nodes = new ArrayList<>();

    for (FragmentSequence fragment : matchers)
    {
      if(fragment instanceof LiteralRule)
      {
        LiteralRule node = (LiteralRule)fragment;

        TextNode definition = node.getDefinition();

        if(definition == SuccessorCollector.emptyNode)
        {
          // The empty definition needs no text match, so it is accepted at depth with a sentinel
          // annotation.
          RuleNode newNode = new RuleNode(depth, depth, node, null);
          newNode.setAnnotation(EMPTY_SENTINEL);
          nodes.add(newNode);
          continue;
        }

        LiteralElement[] mappings = this.matchCache.matchAt(definition, depth, input, containsRuleWithoutMatchabe, containsRuleMatchable, node.isNonEmpty(), node.isCaseless());

        if(mappings != null)
        {
          com.velmetia.ast.TreeNode lastNode = definition.getDeepestLastNode();

          for(LiteralElement mapping : mappings)
          {
            // Both position arguments are depth here, and one node is added per mapping returned.
            RuleNode newNode = new RuleNode(depth, depth, node, lastNode);
            newNode.setAnnotation(mapping);
            nodes.add(newNode);
          }
        }

      }
      else if(fragment instanceof PatternRule)
      {
        final PatternRule pRule = (PatternRule)fragment;
        // The child is added before the supplements run, so it stays under treeNode even when they
        // throw; in that case it is only marked not read-only.
        final TreeNode    rNode = new TreeNode();
        treeNode.addChild(rNode);
        rNode.setDepth(treeNode.getDepth());

        try
        {
          // push the new model
          TreeNode model = runSupplements(fragment,null,null,rNode,context).getState();

          // The model is given the pattern's definition before it is pushed.
          model.setSettings(pRule.getDefinition());
          context.push(model);
        }
        catch (final MatchException e)
        {
          rNode.setReadOnly(false);
        }
      }
    }

    // When there are no literal results, the node is invalidated only if it has no children. A
    // pattern child, even a failed one, therefore keeps it alive.
    if(nodes.size() > 0)
    {
      applyVariants(nodes, depth, treeNode, context); // apply variants
    }
    else if(treeNode.getChildCount() == 0)
    {
      treeNode.invalidate();
    }
    
    return false;
  }

  @Override
  public List<FragmentSequence<?>> getSupplements()
  {
    // Returns the stored list itself.
    return matchers;
  }

  public IfStatement getActions()
  {
    return actions;
  }

}
