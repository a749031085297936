/*
 * Moves the value bound to a variable to a new position within a list, with the index read from a
 * StringValue.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.MarkerHandler;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.uml.mapping.ElementBinding;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListIndexMover extends AbstractHandler implements MarkerHandler {

    public ListIndexMover() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Assignment> handle(Object collection, List<TreeNode> params, Value value, Variable call, InfoNode env,
                                    LoadState scope, ResolverContext context) {
        // Needs a StringValue index and a List collection.
        if (!(value instanceof StringValue) || !(collection instanceof List)) {
            return null;
        }

        String newIndex = ((StringValue) value).asString();
        final Map globals = env.getValues();
        // params[0] must be a Variable; its cached literal is the key into the node's values.
        Variable argExpr = (Variable) params.get(0);
        String argName = argExpr.getCache().getLiteral();

        Object argVal = globals.get(argName);
        // Unbound variables and ElementBinding values are not moved.
        if ((argVal == null) || (argVal instanceof ElementBinding)) {
            return null;
        } else {
            List<Object> list = (List<Object>) collection;

            // A non-numeric index throws NumberFormatException.
            int parsedIndex = Integer.parseInt(newIndex);

            if (parsedIndex >= list.size()) {
                return null;
            } else {
                // indexOf uses equals and finds the first match. A value that is not in the list
                // is left alone, and null is returned.
                int currentIndex = list.indexOf(argVal);
                if (currentIndex < 0) {
                    return null;
                }
                // Removing and then inserting shifts the elements in between. For [a, b, c],
                // moving c to "0" removes index 2 to give [a, b], then inserts it to give [c, a,
                // b]. An equal index changes nothing but still reports success.
                if (currentIndex != parsedIndex) {
                    list.remove(currentIndex);
                    list.add(parsedIndex, argVal);
                }

                return Collections.emptySet();
            }
        }
    }
}
