package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.engine.Environment;
import com.velmetia.obf.engine.Scope;
import com.velmetia.obf.engine.Context;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.values.ConstantValue;
import com.velmetia.obf.results.Result;
import com.velmetia.collections.HandlerBase;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves the variable named by params[0] to the index given by the value, inside the collection
 * list.
 */
public class ListIndexMover extends BaseFunction implements MembershipCapable {

    public ListIndexMover() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Result> resolveValue(Object collection, List<Argument> params, EvalResult value, ExpressionNode call, Environment env,
                                    Scope scope, Context context) {
        // Needs a ConstantValue index and a List collection.
        if (!(value instanceof ConstantValue) || !(collection instanceof List)) {
            return null;
        }

        String newIndex = ((ConstantValue) value).asString();
        final Map globals = env.getVariables();
        ExpressionNode argExpr = (ExpressionNode) params.get(0);
        String argName = argExpr.getSymbol().getLiteral();

        Object argVal = globals.get(argName);
        // Unbound variables and HandlerBase values are not moved.
        if ((argVal == null) || (argVal instanceof HandlerBase)) {
            return null;
        } else {
            List<Object> list = (List<Object>) collection;

            // A non-numeric index throws NumberFormatException.
            int parsedIndex = Integer.parseInt(newIndex);

            if (parsedIndex >= list.size()) {
                return null;
            } else {
                int currentIndex = list.indexOf(argVal);
                // Remove, then insert. Because parsedIndex < size before removal, it still fits
                // afterwards; [a,b,c] moving a to 2 gives [b,c] and then [b,c,a].
                if (currentIndex != parsedIndex) {
                    list.remove(currentIndex);
                    list.add(parsedIndex, argVal);
                }

                return Collections.emptySet();
            }
        }
    }
}
