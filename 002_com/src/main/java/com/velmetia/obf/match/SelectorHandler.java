/*
 * Walks an if statement's branches in source order, turning each condition into a
 * ConditionExpression and pushing a child TreeNode onto the walk context for each branch body that
 * passes the checks. resolveRuleFor evaluates one condition. A known-false one is checked against
 * the current node. Otherwise the body gets its own node, which must agree with the condition and
 * with blockingRules, the negated conditions of earlier undecided branches. handle collects those
 * negations as it goes and usually ends in appendScope, which pushes a follow-on scope when some
 * branch body was empty.
 */
package com.velmetia.obf.match;

import com.velmetia.ast.Block2;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.expressions.Literal;
import com.velmetia.logic.ConditionEvaluator;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.config.ProcessingStage;
import com.velmetia.obf.constraints.ConstraintInterpreter;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.MutableAssignment;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.obf.matcher.MatchStrategy;
import com.velmetia.obf.messages.AnalysisMessage;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectorHandler extends AbstractRule<IfStatement> {
    /**
     * Yields null whenever there is no term, as for an else. Otherwise it yields a flagged false
     * rule when the condition is known false, a flagged true rule when it is known true or was not
     * evaluated, and otherwise an unflagged false rule: the negation later branches must respect.
     */
    private ConditionExpression resolveRuleFor(TreeNode treeNode, Block2 body, TermWrapper conditionEntry, ArrayList<ConditionExpression> blockingRules, WalkContext walkContext) {
        Expressible term = null;
        boolean conditionPresent = false;
        LocalVariableAccess lvAccess = null;

        // The condition is evaluated only when its operand carries a cached literal; without one
        // it stays TRUE, so the branch counts as certain.
        if (conditionEntry != null) {
            term = conditionEntry.getOperand();
            if (term != null && term.getCache() != null)
                conditionPresent = true;
        }

        TriState condition = TriState.TRUE;

        if (conditionPresent) {
            lvAccess = treeNode.findAssignment(term, walkContext);

            condition = ConditionEvaluator.evaluate(treeNode, term, lvAccess, walkContext, false);
        }
        boolean revert = condition == TriState.FALSE;

        RuleEngine2 reverse = ReversePlugin.getInstance().getReverseEvaluators();

        if (revert) {
            ConditionExpression rule = null;
            if (term != null) {
                rule = new ConditionExpression();
                rule.setConditionFlag(true);
                rule.setTruthValue(false);
                rule.setVariable(term);
                if (lvAccess != null) rule.setLocalVariable(lvAccess);
            }

            // The known-false rule, which is null without a term, is checked against the current
            // node itself, which is invalidated on rejection; no body node is built.
            if (!reverse.evaluateSafely(treeNode, rule, walkContext, false)) {
                treeNode.invalidate();
            }

            return rule;

        } else {

            ConditionExpression rule = null;
            if (term != null) {
                rule = new ConditionExpression();
                rule.setTruthValue(true);
                rule.setVariable(term);
                if (lvAccess != null) rule.setLocalVariable(lvAccess);

                // Only a definite TRUE flags the rule; any other result leaves it unflagged, and
                // it is replaced by its negation on return.
                if (condition == TriState.TRUE)
                    rule.setConditionFlag(true);
            }

            boolean valid = true;
            TreeNode bodyContext = null;
            // A body node exists only for a body with children; it takes the parent's depth and is
            // linked with setParent rather than added as a child.
            boolean hasBody = (body != null) && (body.getChildCount() > 0);
            if (hasBody) {
                if (body != null && treeNode != null) {
                    bodyContext = new TreeNode();
                    bodyContext.setDepth(treeNode.getDepth());

                    if (body != null) bodyContext.setSettings(body);
                    bodyContext.setParent(treeNode);
                }


                // The body node must satisfy the branch's own rule (last argument false), then
                // each earlier blocking rule (last argument true); the first rejection stops the
                // checks.
                if (rule != null) valid = reverse.evaluateSafely(bodyContext, rule, walkContext, false);

                if (valid) {
                    for (ConditionExpression expr : blockingRules) {
                        valid = reverse.evaluateSafely(bodyContext, expr, walkContext, true);
                        if (!valid)
                            break;
                    }
                }

                if (!valid) {
                    bodyContext.setReadOnly(false);
                }
            }

            // Only a body node that passed every check is pushed; a rejected one is dropped.
            if (hasBody) {
                if (valid) {
                    walkContext.push(bodyContext);
                }
            } else {
                // With no body node, a flagged rule is checked against the current node, which is
                // invalidated on rejection, and conventions are applied here only if it passed.
                if (rule != null && rule.isConditionFlag()) {
                    valid = reverse.evaluateSafely(treeNode, rule, walkContext, false);

                    if (!valid) {
                        treeNode.invalidate();
                    }
                }

                if (valid) {
                    applyConventions(treeNode, body, rule, blockingRules, walkContext);
                }
            }

            if (condition == TriState.TRUE) return rule;


            // Undecided case: the caller receives an unflagged rule with truth value false.
            // Example: for if (x) with x undecided, the else-if and else bodies are then checked
            // against x being false.
            rule = null;

            if (term != null) {
                rule = new ConditionExpression();
                rule.setTruthValue(false);
                rule.setVariable(term);
                if (lvAccess != null) rule.setLocalVariable(lvAccess);
            }

            return rule;
        }


    }

    /**
     * Returns true and pushes nothing when treeNode has no child other than itself. Otherwise it
     * returns false, and when declared is set (the caller passes whether a branch body was empty)
     * it adds and pushes a child node for the statement's deepest last node.
     */
    private boolean appendScope(TreeNode treeNode, IfStatement node, boolean declared, WalkContext walkContext) {

        boolean emptyShell = true;
        if (treeNode != null) {


            TreeNode tmp = null;
            Iterator<TreeNode> itr = treeNode.childIterator();
            // Skips children equal to treeNode and stops at the first other one, leaving it in
            // tmp; tmp stays null only if there is no such child.
            while (itr.hasNext() && (tmp = itr.next()).equals(treeNode)) {
                tmp = null;
            }

            if (tmp != null) {
                emptyShell = false;

            }
        } else {
            // A null treeNode counts as non-empty, so it reaches the declared check, where the
            // null guard skips the push.
            emptyShell = false;
        }

        if (emptyShell) return true;

        if (declared) {
            com.velmetia.ast.TreeNode scope = node.getDeepestLastNode();

            if (walkContext != null && treeNode != null) {
                TreeNode bodyContext = new TreeNode();
                bodyContext.setDepth(treeNode.getDepth());
                if (scope != null) bodyContext.setSettings(scope);

                treeNode.addChild(bodyContext);

                walkContext.push(bodyContext);
            }
        }

        return false;

    }

    /**
     * Reached only for branches with an empty or absent body: nested statements go to their own
     * rules, then the current node's assignment groups receive the branch conditions.
     */
    public void applyConventions(TreeNode treeNode, Block2 body, ConditionExpression expression, ArrayList blockingRules, WalkContext walkContext) {

        ProcessingStage output = getService();

        // let the rules of the nested statements handle them
        if (body != null) {
            Iterator itr2 = body.childIterator();
            while (itr2.hasNext()) {
                com.velmetia.ast.TreeNode statement = (com.velmetia.ast.TreeNode) itr2.next();
                // Statements are dispatched only when a processing stage is available; the body
                // itself is skipped if the iterator yields it.
                if (!statement.equals(body) && output != null) {
                    AbstractRule handler = statement.getFactory();
                    if (handler != null) {
                        handler.handle(treeNode, statement, walkContext);
                    }
                }
            }
        }


        //using variable access rules on variables accessed within the scope
        if (body != null && treeNode != null) {
            Iterator<ExpressionList> itr1 = treeNode.groupIterator();
            while (itr1.hasNext()) {
                ExpressionList group = itr1.next();

                Assignment asg = group.getStatement();
                // Groups lacking an assignment, a target variable or a cached literal for it are
                // skipped.
                if (asg == null) continue;

                Variable targetName = asg.getVariable();
                if (targetName == null) continue;

                Literal target = targetName.getCache();
                if (target == null) continue;

                // Marking a group complete keeps a later branch's call from attaching its
                // conditions to the same group again.
                if (TreeUtils.isReachable(asg, body) && !group.isComplete()) {
                    group.setComplete(true);
                    boolean mutable = false;

                    // Flagged rules are never attached. The unflagged branch rule and each
                    // unflagged blocking rule become conditions of the group, and any of them
                    // whose variable contains the target makes the assignment mutable.
                    if (group != null && expression != null && !expression.isConditionFlag()) {
                        group.addConditionExpression(expression);
                        if (TreeUtils.contains(expression.getVariable(), targetName)) mutable = true;
                    }

                    Iterator<ConditionExpression> itr3 = blockingRules.iterator();
                    ConditionExpression blockingRule;
                    while (itr3.hasNext()) {
                        blockingRule = itr3.next();
                        if (blockingRule != null && group != null && !blockingRule.isConditionFlag()) {
                            group.addConditionExpression(blockingRule);
                            if (TreeUtils.contains(blockingRule.getVariable(), targetName)) mutable = true;
                        }
                    }


                    // A mutable target gets a MutableAssignment binding that carries the current
                    // value over when the existing binding is a ValueAccess, and the finding is
                    // reported.
                    if (walkContext != null && targetName != null && treeNode != null && mutable) {
                        MutableAssignment e = new MutableAssignment();
                        e.setTarget(targetName);
                        Expression current = treeNode.getBindingFor(targetName, walkContext);
                        if (current instanceof ValueAccess) {
                            e.addValue(((ValueAccess) current).getValue());
                        }

                        treeNode.addBinding(e);
                        walkContext.getReporter().report(AnalysisMessage.IF_STATEMENT_PARSER_IDENTIFIED_MUTABLE, new Object[]{targetName});
                    }

                    if (group != null) {
                        Convention convention = group.getConvention();
                        if (convention != null) {
                            ConstraintInterpreter.applyConvention(treeNode, body.findLanguage(),
                                    convention, target, null, group, walkContext.getReporter(),
                                    walkContext);

                        }

                    }
                }
            }
        }
    }

    /**
     * Branches are resolved in order: a branch known true ends the walk there, undecided branches
     * add their negations to blockingRules, and known-false ones add nothing.
     */
    @Override
    public boolean handle(TreeNode treeNode, IfStatement element, WalkContext walkContext) {
        MatchStrategy location = null;
        if (element != null) location = element.getLocation();

        // With a match strategy set, the statement is matched directly when the resolved element
        // is absent, a literal, or a terminal produced by a matcher; other terminals fall through
        // to branch analysis.
        if (location != null) {
            Element2 terminal = treeNode.getResolvedElement(walkContext);

            if (terminal == null || terminal instanceof LiteralElement || ((TerminalElement) terminal).isByMatcher()) {
                return location.matches(treeNode, walkContext);
            }
        }


        Block2 body = null;


        TermWrapper c = null;
        ArrayList<ConditionExpression> blockingRules = null;

        if (element != null) {
            body = element.getCondition();
            if (body != null) {
                c = element.getTerm();
                // blockingRules exists only when the if has both a body and a term; otherwise null
                // is passed on and no negations are collected.
                if (c != null) blockingRules = new ArrayList<>();
            }
        }

        boolean emptyScopeHit = false;


        ConditionExpression expression = resolveRuleFor(treeNode, body, c, blockingRules, walkContext);

        // A certain if-branch decides the statement: the result is true only when its body exists
        // and is empty, and no else-if or else is visited.
        if (expression != null && expression.isConditionFlag() && expression.isTruthValue()) {

            boolean v = body != null && body.getChildCount() == 0;
            return v == true;
        }

        // emptyScopeHit records that some branch had an empty body; it becomes appendScope's
        // declared flag.
        if (blockingRules != null && expression != null && !expression.isConditionFlag()) {
            blockingRules.add(expression);
            if (!emptyScopeHit) {
                emptyScopeHit = body != null && body.getChildCount() == 0;
            }
        }

        if (element != null) {
            Iterator itr0 = element.elseIfStatementIterator();
            while (itr0.hasNext()) {
                PairNode pair = (PairNode) itr0.next();
                body = pair.getFirst();
                if (body == null) continue;
                c = pair.getSecond();
                if (c == null) continue;

                // Each else-if is checked against the negations gathered so far, so its body must
                // be consistent with every earlier undecided condition being false.
                ConditionExpression elseIfExpression = resolveRuleFor(treeNode, body, c, blockingRules, walkContext);

                if (elseIfExpression != null && !emptyScopeHit && !elseIfExpression.isConditionFlag()) {
                    emptyScopeHit = body != null && body.getChildCount() == 0;
                }

                if (elseIfExpression != null && elseIfExpression.isConditionFlag() && elseIfExpression.isTruthValue()) {
                    return appendScope(treeNode, element, emptyScopeHit, walkContext);
                }

                if (blockingRules != null && elseIfExpression != null && !elseIfExpression.isConditionFlag()) {
                    blockingRules.add(elseIfExpression);
                }
            }
        }

        LinkedPair elseStatement = (element == null) ? null : element.getElseStatement();
        // An else resolves with no term, so its rule is null and its body is checked only against
        // the blocking rules.
        if (elseStatement != null && ((body = elseStatement.getFirst()) != null)) {
            resolveRuleFor(treeNode, body, null, blockingRules, walkContext);

            if (!emptyScopeHit) {
                emptyScopeHit = body != null && body.getChildCount() == 0;
            }

            return appendScope(treeNode, element, emptyScopeHit, walkContext);
        } else {
            if (element.isNegated())
                return false;

            if (!emptyScopeHit) {
                // With no else and no empty branch, a node for the statement's deepest last node
                // is pushed, but only when treeNode has a child other than itself.
                TreeNode frozenBranch = null;

                com.velmetia.ast.TreeNode blockedRuleArea = element.getDeepestLastNode();

                if (walkContext != null && treeNode != null) {
                    TreeNode tmp = null;
                    Iterator<TreeNode> itr = treeNode.childIterator();
                    while (itr.hasNext() && treeNode.equals(tmp = itr.next())) {
                        tmp = null;
                    }

                    if (tmp == null) {
                        frozenBranch = null;
                    } else {
                        frozenBranch = new TreeNode();
                        frozenBranch.setDepth(treeNode.getDepth());

                        if (blockedRuleArea != null)
                            frozenBranch.setSettings(blockedRuleArea);


                        frozenBranch.setParent(treeNode);
                        walkContext.push(frozenBranch);
                    }


                }

                // That node must satisfy every blocking rule; the first rejection invalidates it
                // and returns false without calling appendScope.
                if (frozenBranch != null && blockingRules != null) {
                    for (ConditionExpression blockingRule : blockingRules) {

                        RuleEngine2 reverse = ReversePlugin.getInstance().getReverseEvaluators();

                        boolean valid = reverse.evaluateSafely(frozenBranch, blockingRule, walkContext, true);
                        if (!valid) {
                            frozenBranch.invalidate();
                            return false;
                        }

                    }


                }
            }

            return appendScope(treeNode, element, emptyScopeHit, walkContext);
        }

    }
}
