/*
 * Applies the same mutable-assignment fix, but for results whose rule is a DefaultBinding, and
 * takes the key from the binding's secondary node as an Expressible. addConstraint inserts a ":="
 * ConventionRule for that key first in the current statement's layout and stores it as primary.
 * removeConstraint disposes that primary and removes the convention by key, so it depends on a
 * prior addConstraint on the same result. createSolutions wraps an equal rule in a single
 * ReferenceAssignmentAction without changing the tree.
 */
package com.velmetia.repair.strategy.impl;

import com.velmetia.codegen.reverse.frontend.parser.conventions.MutableAssignmentConvention;
import com.velmetia.ast.ConventionRule;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.bindings.DefaultBinding;
import com.velmetia.obf.constraints.ConstraintInterpreter;
import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.action.ReferenceAssignmentAction;
import com.velmetia.obf.action.TemplateAction;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.repair.strategy.ConstraintStrategy;

import java.util.LinkedList;
import java.util.List;

/**
 * Fixes the given result by an assignment of the symbol.
 */
public class ReasoningStrategy extends ConstraintStrategy {

  /**
   * The registry to use.
   */
  private final LoggerRegistry logger;

  /**
   * Creates a new instance of the ReasoningStrategy.
   */
  public ReasoningStrategy() {
    this.logger = LoggerRegistry.getInstance();
  }

  @Override
  public boolean addConstraint(ResultNode result) {
    DefaultBinding binding = (DefaultBinding) result.getProcessor().getRule();
    // A secondary node that is not Expressible fails here with a ClassCastException; only null
    // reaches the check below.
    final Expressible s = (Expressible) binding.getSecondary();

    if (s == null) {
      logger.error(getClass(), "ReasoningException without Expressible - skipping result.");
      return false;
    }

    final String key = s.getCache().getLiteral();

    final TreeNode singleFixConventionRule = createAssignment(key, new MutableAssignmentConvention(), false);

    logger.info(getClass(), "Appending a MutableAssignmentConstraint for" + " the expression '" + key + "'.");

    // the assignment is inserted as first child of the body of the current statement
    Template currentStmt = result.getMapping().getRule();
    TreeNode initialBodyNode = currentStmt.getLayout();
    // Inserted at index 0; the former first child, now at index 1, becomes the rule's sibling link
    // when one exists.
    initialBodyNode.insertChildAt(0, singleFixConventionRule);

    if (initialBodyNode.getChildCount() > 1) {
      singleFixConventionRule.setPreviousSibling(initialBodyNode.getChildAt(1));
    }

    binding.setPrimary(singleFixConventionRule);
    return true;
  }

  @Override
  public List<TemplateAction> createSolutions(final ResultContainer container, final ResultNode result) {
    final DefaultBinding binding = (DefaultBinding) result.getProcessor().getRule();

    // No null check guards this secondary, so a null one fails at the getCache call below.
    final Expressible s = (Expressible) binding.getSecondary();

    List<TemplateAction> ret = new LinkedList<>();

    final String key = s.getCache().getLiteral();

    final ConventionRule rule = createAssignment(key, new MutableAssignmentConvention(), false);

    final ReferenceAssignmentAction cce = new ReferenceAssignmentAction(result, rule, key);
    ret.add(cce);

    return ret;
  }

  @Override
  public void removeConstraint(final ResultNode result) {
    final DefaultBinding binding = (DefaultBinding) result.getProcessor().getRule();
    final Expressible s = (Expressible) binding.getSecondary();
    // Disposes the rule that addConstraint stored as primary.
    result.getProcessor().getRule().getPrimary().dispose();
    final String key = s.getCache().getLiteral();

    ConstraintInterpreter.removeConvention(result.getMapping().getRule(), key);
  }
}
