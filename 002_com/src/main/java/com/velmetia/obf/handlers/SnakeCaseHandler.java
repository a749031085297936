/*
 * Derives a value for the first parameter from the given text by dropping underscores and lowering
 * letters, and returns it as one new assignment. Nothing is produced when the store already holds
 * the parameter's key, which gives an empty set. Nothing is produced either before the load state
 * is past SIMPLE, which gives null.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SnakeCaseHandler
    extends AbstractHandler
{
    public Set<Assignment> handle(
        Object target, List<TreeNode> parameters, Value value, Variable variable,
        InfoNode info, LoadState loadState,
        ResolverContext context
    )
    {
        Expressible param1 = (Expressible)parameters.get(0);
        if (info.getStore().hasKey(param1.getCache())) {
            return Collections.emptySet();
        } else if (loadState.isAfter(LoadState.SIMPLE)) {
            param1 = (Expressible)parameters.get(0);
            String value2 = value.asString();
            StringBuilder sb = new StringBuilder();
            char[] array = value2.toCharArray();
            // Underscores are dropped; the character after one keeps its case, all others are lowered
            boolean uc = false;
            // Example: "MY_NAME" gives "myName". In "a__b" both underscores are dropped, giving
            // "ab", and a trailing underscore adds nothing.
            for (int i = 0; i < array.length; i++) {
                char c = array[i];
                if (c == '_') {
                    uc = true;
                } else if (uc) {
                    uc = false;
                    sb.append(c);
                } else {
                    sb.append(Character.toLowerCase(c));
                }
            }
            // The result is returned as an assignment targeting the parameter, not written
            // anywhere by this handler.
            SingleAssignment sa = new SingleAssignment();
            sa.setTarget(param1);
            sa.addAssignment(new StringValue(sb.toString()));
            return Collections.singleton(
                (Assignment)sa
            );
        } else {
            return null;
        }
    }
}
