/*
 * Moves a value within the target list to the index given by the string argument. The value is
 * read from the variable named by the first argument's token.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.values.StringValue;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.collectors.Collector;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.FunctionExpression;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ListIndexMover extends AbstractFunction implements MembershipProvider
{
    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> argument, final EvalResult argument2, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        // Requires a string argument and a List target; anything else means the move does not
        // apply.
        if (!(argument2 instanceof StringValue) || !(targetObject instanceof List)) {
            return null;
        }
        final String indexStr = ((StringValue)argument2).getStringValue();
        final Expression2 expression2 = argument.get(0);
        final Object value = evaluationContext.getVariables().get(((FunctionExpression)expression2).getToken().getLiteral());
        // A missing value or a Collector is not moved.
        if (value == null || value instanceof Collector) {
            return null;
        }
        final List otherList = (List)targetObject;
        // parseInt throws NumberFormatException for a non-numeric string.
        final int index = Integer.parseInt(indexStr);
        // An index at or past the end returns null; with size 3, index 3 is refused while 2 is
        // accepted.
        if (index >= otherList.size()) {
            return null;
        }
        final int idx = otherList.indexOf(value);
        // For list [a, b, c], value c and index 0, c is removed from position 2 and inserted at 0,
        // giving [c, a, b].
        if (idx != index) {
            otherList.remove(idx);
            otherList.add(index, value);
        }
        return Collections.emptySet();
    }
}
