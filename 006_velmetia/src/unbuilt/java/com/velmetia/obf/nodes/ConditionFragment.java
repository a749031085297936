/*
 * Checks one condition against the chain that is active in the parse context. It binds the
 * condition's expression on that chain and builds a Candidate whose expected result is the valid
 * flag. It then asks the reverse plugin's evaluator registry to accept the candidate. On rejection
 * it throws a RuleException: in verbose mode a new one that names the expression, otherwise the
 * shared instance.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.binding.Binding2;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

public class ConditionFragment implements Fragment {
    private static final long serialVersionUID = 1L;
    private final ExpressionWrapper condition;
    /**
     * True expects the condition to hold and false expects it to fail; toString adds the prefix
     * "in" for false.
     */
    private final boolean valid;

    public ConditionFragment(ExpressionWrapper condition, boolean valid) {
        this.condition = condition;
        this.valid = valid;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        Chain chain = context.getContext();

        Expressible expression = getCondition().getExpression();
        Binding2 binding = chain.bind(expression, walkContext);
        Candidate candidate = new Candidate();
        // The expected result comes from the flag, so one evaluation path serves both the plain
        // and the negated form.
        candidate.setResult(isValid());
        candidate.setExpression(expression);
        candidate.setBinding(binding);
        if (!ReversePlugin.getInstance().getEvaluatorRegistry()
                .evaluateCandidate(chain, candidate, walkContext, false)) {
            if (walkContext.isVerbose()) {
                StringBuilder builder = new StringBuilder();
                builder.append("Failed for '");
                builder.append(expression.getLiteral3());
                builder.append("'.");
                throw new RuleException(builder.toString(), (Node) expression, chain);
            }
            // Non-verbose failures reuse one shared exception, so no message is built and callers
            // cannot read details from it.
            throw RuleException.SHARED_INSTANCE;
        }

    }

    public ExpressionWrapper getCondition() {
        return condition;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example: valid false with expression x renders as "invalid condition 'x'".
        if (!isValid()) {
            builder.append("in");
        }
        builder.append("valid condition '");
        builder.append(condition.getExpression().getLiteral3());
        builder.append("'");
        return builder.toString();
    }

    @Override
    public Node getNode() {
        return getCondition();
    }
}
