/*
 * Handles a conditional block that produced no content. Each listed condition is bound on the
 * current chain and recorded as a candidate expected to be false. The optional block name is
 * evaluated into a separate candidate, which may be checked right away. Conditional then applies
 * the block rule to the chain with that candidate and the list of negative candidates.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Conditional;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Rule;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.binding.Binding2;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.rules.ConditionEvaluator;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for an empty conditional block.
 */
public class EmptyBlockFragment implements Fragment {
    private static final long serialVersionUID = 1L;

    public EmptyBlockFragment(Rule block, Expressible blockName, List<ConditionFragment> blocks) {
        this.block = block;
        this.blockName = blockName;
        // The list is copied, so later changes by the caller do not affect which conditions are
        // negated.
        this.blocks = new ArrayList<ConditionFragment>(blocks);
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        Chain chain = context.getContext();
        List<Candidate> negativeCandidates = new ArrayList<Candidate>();
        // The valid flag of each ConditionFragment is ignored here; every candidate is set to
        // expect false.
        for (ConditionFragment state : blocks) {
            Expressible expression = state.getCondition().getExpression();
            Binding2 binding = chain.bind(expression, walkContext);
            Candidate candidate = new Candidate();
            candidate.setResult(false);
            candidate.setExpression(expression);
            candidate.setBinding(binding);
            negativeCandidates.add(candidate);
        }

        // Stays null when there is no block name, and Conditional.apply then receives null.
        Candidate candidate = null;
        if (blockName != null) {
            candidate = evaluate(chain, blockName, walkContext);
        }

        Conditional.getInstance().apply(chain, block, candidate, negativeCandidates, walkContext);
    }

    /**
     * Maps the evaluator outcome to a candidate. FAILED gives result false and blocking. SKIPPED
     * gives result true and blocking. Any other outcome gives result true and no blocking. Only a
     * blocking candidate is checked at once by the evaluator registry, and a rejection throws
     * instead of returning.
     */
    private Candidate evaluate(Chain chain, Expressible expression, WalkContext walkContext)
            throws RuleException {
        Binding2 binding = chain.bind(expression, walkContext);
        ConditionOutcome outcome = ConditionEvaluator.evaluate(chain, expression, binding,
                walkContext, false);
        Candidate candidate = new Candidate();
        candidate.setExpression(expression);
        candidate.setBinding(binding);
        if (outcome == ConditionOutcome.FAILED) {
            candidate.setBlocking(true);
            candidate.setResult(false);
        } else {
            candidate.setResult(true);
            if (outcome == ConditionOutcome.SKIPPED) {
                candidate.setBlocking(true);
            }
        }
        // A non-blocking candidate is returned unchecked and left for Conditional.apply to handle.
        if (candidate.isBlocking()) {
            if (!ReversePlugin.getInstance().getEvaluatorRegistry()
                    .evaluateCandidate(chain, candidate, walkContext, false)) {
                if (walkContext.isVerbose()) {
                    // MessageFormat turns each doubled single quote into a literal quote, so the
                    // message shows the candidate text and this class name inside quotes.
                    throw new RuleException(MessageFormat.format(
                            "Evaluating condition expression ''{0}'' failed (in ''{1}'')",
                            candidate.getText(), this.getClass().getName()), block.getNode(), chain);
                }
                // The non-verbose path throws the shared exception without a message.
                throw RuleException.SHARED_INSTANCE;
            }
        }
        return candidate;
    }

    public Rule getBlock() {
        return block;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example: with block name b the output is "EmptyBlockFragment 'b'"; without a name it is
        // the bare class label.
        builder.append("EmptyBlockFragment");
        if (blockName != null) {
            builder.append(" '");
            builder.append(blockName.getLiteral3());
            builder.append("'");
        }
        return builder.toString();
    }

    private final Rule block;
    private final Expressible blockName;
    private final List<ConditionFragment> blocks;

    @Override
    public Node getNode() {
        return getBlock();
    }
}
