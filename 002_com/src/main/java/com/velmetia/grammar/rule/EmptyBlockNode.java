/*
 * Fragment that applies the conventions of an if statement to a block matched as empty. execute
 * turns each stored ConditionNode into a ConditionExpression with truth value false and, when an
 * expression is present, evaluates it into another ConditionExpression. It then passes the block,
 * that expression and the extra conditions to IfStatement's statement descriptor. Only the
 * evaluation of the block's own expression can fail the match with a MatchException here.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.Block2;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.TreeNode;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.ConditionEvaluator;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.TriState;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.LocalVariableAccess;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class EmptyBlockNode implements Fragment {
    private static final long serialVersionUID = 1L;
    private final Block2 block;
    private final Expressible expression;
    private final List<ConditionNode> fragments;

    public EmptyBlockNode(Block2 blockX, Expressible expressionX, List<ConditionNode> conditions) {
        this.block = blockX;
        this.expression = expressionX;
        // The conditions are copied into a new list, so later changes to the caller's list don't
        // affect this fragment; a null list makes the ArrayList constructor throw.
        fragments = new ArrayList<ConditionNode>(conditions);
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
        com.velmetia.obf.cfg.TreeNode callContext = context.getState();
        ArrayList<ConditionExpression> additional = new ArrayList<ConditionExpression>();
        Expressible term;
        LocalVariableAccess localVariable;
        ConditionExpression cond;
        // Each additional condition is built with truth value false, whatever the positive flag of
        // its ConditionNode holds.
        for (ConditionNode conditionNode : fragments) {
            term = conditionNode.getCondition().getOperand();
            localVariable = callContext.findAssignment(term, walkContext);
            cond = new ConditionExpression();
            cond.setTruthValue(false);
            cond.setVariable(term);
            cond.setLocalVariable(localVariable);
            additional.add(cond);
        }
        ConditionExpression conditionExpression = null;
        // Without an expression, null is passed to applyConventions as the condition.
        if (expression != null) {
            conditionExpression = evaluateCondition(callContext, expression, walkContext);
        }
        IfStatement.getStatementDescriptor().applyConventions(callContext, block, conditionExpression, additional, walkContext);
    }

    /**
     * Maps the three-valued result of ConditionEvaluator onto a ConditionExpression: FALSE gives
     * truth value false with the condition flag set, TRUE gives truth value true with the flag
     * set, and any other result gives truth value true without setting the flag here. The reverse
     * evaluators then check the expression only when isConditionFlag reports true. A failing check
     * throws, and a passing or skipped check returns the expression.
     */
    private ConditionExpression evaluateCondition(com.velmetia.obf.cfg.TreeNode state, Expressible term,
                                                  WalkContext walkContext) throws MatchException {
        LocalVariableAccess localVariable = state.findAssignment(term, walkContext);
        TriState valid = ConditionEvaluator.evaluate(state, term, localVariable, walkContext, false);
        ConditionExpression cond = new ConditionExpression();
        cond.setVariable(term);
        cond.setLocalVariable(localVariable);
        if (valid == TriState.FALSE) {
            cond.setConditionFlag(true);
            cond.setTruthValue(false);
        } else {
            cond.setTruthValue(true);
            if (valid == TriState.TRUE) {
                cond.setConditionFlag(true);
            }
        }
        if (cond.isConditionFlag()) {
            if (!(ReversePlugin.getInstance().getReverseEvaluators()).evaluateSafely(state, cond, walkContext, false)) {
                // The doubled single quotes are MessageFormat's escape for a literal quote; the
                // exception is attributed to the block's parent node.
                if (walkContext.isVerbose()) {
                    String msg = MessageFormat.format(
                            "Evaluating condition expression ''{0}'' failed (in ''{1}'')",
                            cond.getName(), getClass().getName());
                    throw new MatchException(msg, block.getParent(), state);
                } else {
                    throw MatchException.INSTANCE;
                }
            }
        }
        return cond;
    }

    public Block2 getBlock() {
        return block;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EmptyBlockFragment");
        if (expression != null) {
            builder.append(" '");
            builder.append(expression.getCache());
            builder.append("'");
        }
        return builder.toString();
    }

    @Override
    public TreeNode getDefinition() {
        return getBlock();
    }
}
