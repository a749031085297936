/*
 * A variable that answers the loop counters counter0 and counter1 by counting the loop-marker
 * elements reached while resolving from the given environment. Any other name is reported as
 * unsupported and falls back to plain variable evaluation. countIterations resolves the
 * environment once, then repeatedly asks findForEachLoop for the next non-optional marker whose
 * loop symbol's back is this variable's receiver. It adds one per marker until it reaches an end
 * marker.
 */
package com.velmetia.obf.expression;

import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LoopMarkerElement;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Function that yields the counter (counter0, counter1) of the enclosing loop.
 */
public class CounterFunction extends Variable {

    private static final long serialVersionUID = 1L;

    public Value evaluate(ParseResultView env,
            LocalVariableAccess expression, WalkContext scope, boolean log) {
        if ("counter0".equals(getName())) {
            int result = countIterations((TreeNode) env, scope);
            return new StringValue(String.valueOf(result));
        } else if ("counter1".equals(getName())) {
            // counter1 is counter0 plus one: with two markers before the end, counter0 gives "2"
            // and counter1 gives "3".
            int result = countIterations((TreeNode) env, scope) + 1;
            return new StringValue(String.valueOf(result));
        } else {
            ErrorReporter.getInstance().report(ErrorCategory.NOT_IMPLEMENTED,
                    "Missing support for " + getName());
            return super.evaluate(env, expression, scope, log);
        }
    }

    private int countIterations(TreeNode context, WalkContext scope) {
        int result = 0;
        Object chain = context.getResolvedElement(false, false, true, scope);
        // When the first resolved element is itself a marker, an end marker gives 0 straight away
        // and any other marker counts as one.
        if (chain instanceof LoopMarkerElement) {
            LoopMarkerElement loop = (LoopMarkerElement) chain;
            if (loop.isEnd()) {
                return result;
            }
            result++;
        }
        while (true) {
            // Each step resumes the search from the last marker found, so consecutive matching
            // markers are counted in turn.
            LoopMarkerElement loop = findForEachLoop((Element2) chain, scope);
            if (loop.isEnd()) {
                return result;
            }
            chain = loop;
            result++;
        }
    }

    private LoopMarkerElement findForEachLoop(Element2 cursor,
            WalkContext xpandExecutionContext) {
        while (cursor != null) {
            cursor = cursor.resolveWithFlags(false, false, true, xpandExecutionContext);
            if ((Object) cursor instanceof LoopMarkerElement) {
                LoopMarkerElement forEach = (LoopMarkerElement) (Object) cursor;
                if (forEach.getLoopSymbol().getBack() == getReceiver() && !forEach.isOptional()) {
                    return forEach;
                }
            }
        }
        // Reached when resolution yields null before a matching marker is found.
        throw new IllegalStateException("XpandIterator without ForEach-Loop");
    }
}
