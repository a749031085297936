/*
 * Fragment that checks one condition term against the current parse state and fails the match when
 * the check does not succeed. execute looks up the local variable assignment for the term in the
 * state and builds a ConditionExpression that carries the expected truth value, the term and that
 * variable. It then asks the reverse evaluators to evaluate the expression, and a false result
 * ends the fragment with a MatchException.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TreeNode;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.LocalVariableAccess;

public class ConditionNode implements Fragment {
    private static final long serialVersionUID = 1L;
    private final TermWrapper condition;
    /**
     * The positive flag is the truth value the condition is expected to have, so false asks for
     * the condition not to hold; toString prefixes "in" in that case.
     */
    private final boolean positive;

    public ConditionNode(TermWrapper condition, boolean positive) {
        this.condition = condition;
        this.positive = positive;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
        com.velmetia.obf.cfg.TreeNode state = context.getState();
        Expressible term = getCondition().getOperand();
        LocalVariableAccess localVariable = state.findAssignment(term, walkContext);
        ConditionExpression cond = new ConditionExpression();
        cond.setTruthValue(isPositive());
        cond.setVariable(term);
        cond.setLocalVariable(localVariable);
        if (!ReversePlugin.getInstance().getReverseEvaluators().evaluateSafely(state, cond, walkContext, false)) {
            // Verbose walks get a new exception that names the term's cached text; otherwise the
            // shared MatchException.INSTANCE is thrown, which carries no message about this
            // failure.
            if (walkContext.isVerbose()) {
                StringBuilder msg = new StringBuilder();
                msg.append("Failed for '");
                msg.append(term.getCache());
                msg.append("'.");
                throw new MatchException(msg.toString(), (TreeNode) term, state);
            } else {
                throw MatchException.INSTANCE;
            }
        }
    }

    public TermWrapper getCondition() {
        return condition;
    }

    public boolean isPositive() {
        return positive;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (!isPositive()) {
            builder.append("in");
        }
        builder.append("valid condition '");
        builder.append(condition.getOperand().getCache());
        builder.append("'");
        return builder.toString();
    }

    @Override
    public TreeNode getDefinition() {
        return getCondition();
    }
}
