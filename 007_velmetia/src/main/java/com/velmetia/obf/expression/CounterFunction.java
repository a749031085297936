package com.velmetia.obf.expression;

import com.velmetia.obf.evaluation.ConditionChain;
import com.velmetia.obf.evaluation.EvaluationEnvironment;
import com.velmetia.obf.evaluation.ExecutionScope;
import com.velmetia.obf.compiled.Expression2;
import com.velmetia.obf.results.ConstantValue;
import com.velmetia.obf.results.EvalResult;
import com.velmetia.obf.iteration.IterationCursor;
import com.velmetia.obf.iteration.IterationMarker;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Function that yields the counter (counter0, counter1) of the enclosing loop.
 */
public class CounterFunction extends ExpressionNode {

    private static final long serialVersionUID = 1L;

    /**
     * counter0 yields the zero-based count as a string constant and counter1 yields one more. Any
     * other name is reported as unsupported and falls back to the inherited evaluation.
     */
    public EvalResult evaluate(EvaluationEnvironment env,
            Expression2 expression, ExecutionScope scope, boolean log) {
        if ("counter0".equals(getName())) {
            // The environment must be a ConditionChain, otherwise the cast fails.
            int result = countIterations((ConditionChain) env, scope);
            return new ConstantValue(String.valueOf(result));
        } else if ("counter1".equals(getName())) {
            int result = countIterations((ConditionChain) env, scope) + 1;
            return new ConstantValue(String.valueOf(result));
        } else {
            ErrorReporter.getInstance().report(ErrorCategory.NOT_IMPLEMENTED,
                    "Missing support for " + getKind().getLiteral());
            return super.evaluate(env, expression, scope, log);
        }
    }

    /**
     * Counts loop markers outward until a terminal one is reached. Example: a non-terminal
     * enclosing marker whose next matching marker is terminal gives 1, so counter0 is "1" and
     * counter1 is "2".
     */
    private int countIterations(ConditionChain context, ExecutionScope scope) {
        int result = 0;
        Object chain = context.findEnclosing(false, false, true, scope);
        // If the enclosing marker is already terminal the count is 0 without searching further.
        if (chain instanceof IterationMarker) {
            IterationMarker loop = (IterationMarker) chain;
            if (loop.isTerminal()) {
                return result;
            }
            result++;
        }
        while (true) {
            // A chain that is neither a marker nor a cursor fails this cast. A null chain makes
            // the search throw IllegalStateException.
            IterationMarker loop = findForEachLoop((IterationCursor) chain, scope);
            if (loop.isTerminal()) {
                return result;
            }
            chain = loop;
            result++;
        }
    }

    /**
     * The starting cursor itself is never tested; only its parents are. Running out of parents
     * throws instead of returning null.
     */
    private IterationMarker findForEachLoop(IterationCursor cursor,
            ExecutionScope xpandExecutionContext) {
        while (cursor != null) {
            cursor = cursor.findParent(false, false, true, xpandExecutionContext);
            if ((Object) cursor instanceof IterationMarker) {
                IterationMarker forEach = (IterationMarker) (Object) cursor;
                // Variables are compared by identity, and skipped loops are passed over.
                if (forEach.getVariable() == getReferencedVariable() && !forEach.isSkipped()) {
                    return forEach;
                }
            }
        }
        throw new IllegalStateException("XpandIterator without ForEach-Loop");
    }
}
