/*
 * Turns a result whose rule is a ConventionBinding into a mutable-assignment fix on the template.
 * addConstraint resolves the result's symbol through the mapping's walk state and builds a ":="
 * ConventionRule keyed by that variable's cached literal. It inserts the rule first in the current
 * statement's layout and stores it as the binding's primary. removeConstraint undoes this by
 * disposing that primary and removing the convention by key, so addConstraint must have run on the
 * same result first. createSolutions only builds one ReferenceAssignmentAction and leaves the tree
 * unchanged.
 */
package com.velmetia.repair.strategy.impl;

import com.velmetia.codegen.reverse.frontend.parser.conventions.MutableAssignmentConvention;
import com.velmetia.ast.ConventionRule;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.constraints.ConstraintInterpreter;
import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.convention.ConventionBinding;
import com.velmetia.obf.action.ReferenceAssignmentAction;
import com.velmetia.obf.action.TemplateAction;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.repair.strategy.ConstraintStrategy;

import java.util.LinkedList;
import java.util.List;

/**
 * Executes the modification of an expression and provides suggestions for potential fixes.
 */
public class MutableAssignmentStrategy extends ConstraintStrategy {

  //------------------------------------------------------------------------------------------------------------------
  // Attributes
  //------------------------------------------------------------------------------------------------------------------

  /**
   * The registry to use.
   */
  private final LoggerRegistry logger;

  //------------------------------------------------------------------------------------------------------------------
  //  init
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Creates a new instance of the MutableAssignmentStrategy.
   */
  public MutableAssignmentStrategy() {
    this.logger = LoggerRegistry.getInstance();
  }

  //------------------------------------------------------------------------------------------------------------------
  //  core methods
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean addConstraint(final ResultNode result) {
    final ConventionBinding binding = (ConventionBinding) result.getProcessor().getRule();

    final WalkContext walker = result.getMapping().getState();
    // The processor resolves its element against the walk state of the result's mapping, and only
    // the symbol of that element is used.
    final TreeNode cp = result.getProcessor().getResolvedElement(walker).getSymbol();

    // A null or non-Variable symbol is logged and rejected before anything is inserted, so the
    // template is left untouched.
    if (cp == null || !(cp instanceof Variable)) {
      logger.error(getClass(), "ConstraintsViolated without variable - skipping result.");
      return false;
    }

    final Variable initial = (Variable) cp;

    final String key = initial.getCache().getLiteral();

    // Passing false selects the ":=" prefix rather than "+=".
    final TreeNode singleFixConventionRule = createAssignment(key, new MutableAssignmentConvention(), false);

    logger.info(getClass(), "Appending a MutableAssignmentConstraint for" + " the expression '" + key + "'.");

    // the assignment is inserted as first child of the body of the current statement
    final Template currentStmt = result.getMapping().getRule();
    final TreeNode initialBodyNode = currentStmt.getLayout();
    // Index 0 puts the rule ahead of every existing child of the layout node.
    initialBodyNode.insertChildAt(0, singleFixConventionRule);

    // The former first child now sits at index 1 and becomes the rule's sibling link; with an
    // empty body no link is set.
    if (initialBodyNode.getChildCount() > 1) {
      singleFixConventionRule.setPreviousSibling(initialBodyNode.getChildAt(1));
    }

    // Recorded so removeConstraint can find and dispose the inserted rule.
    binding.setPrimary(singleFixConventionRule);
    return true;
  }

  @Override
  public List<TemplateAction> createSolutions(final ResultContainer container, final ResultNode result) {
    final ConventionBinding binding = (ConventionBinding) result.getProcessor().getRule();

    List<TemplateAction> ret = new LinkedList<TemplateAction>();

    // Here the key comes from the secondary node's cache via toString, not from the resolved
    // element that addConstraint uses.
    final String key = ((Variable) binding.getSecondary()).getCache().toString();

    final ConventionRule rule = createAssignment(key, new MutableAssignmentConvention(), false);

    final ReferenceAssignmentAction cce = new ReferenceAssignmentAction(result, rule, key);
    ret.add(cce);

    return ret;
  }

  @Override
  public void removeConstraint(final ResultNode result) {
    final ConventionBinding binding = (ConventionBinding) result.getProcessor().getRule();
    result.getProcessor().getRule().getPrimary().dispose();
    final String key = ((Variable) binding.getSecondary()).getCache().toString();

    // Removes the convention for this key from the current statement's template.
    ConstraintInterpreter.removeConvention(result.getMapping().getRule(), key);
  }
}
