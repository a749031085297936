/*
 * Binds the call receiver to the value's string with every match of a pattern replaced.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.assignment.Assignment;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class StringReplacer extends AbstractHandler {

    @Override
	public Set<Assignment> handle(Object obj, List<TreeNode> params, Value value, Variable call, InfoNode env,
                                    LoadState scope, ResolverContext context) {
        Expressible callOp = call.getReceiver();

        String targetString = value.asString();
        // params[0] holds the replacement and params[1] the pattern, both as string literal nodes;
        // any other node type makes the cast throw.
        String replacement = ((StringValueNode) ((Expressible) params.get(0))).getLiteralText();
        String pattern = ((StringValueNode) ((Expressible) params.get(1))).getLiteralText();

        // replaceAll treats the pattern as a regular expression, and a $ or backslash in the
        // replacement as special. For example, pattern "a+" with replacement "b" turns "caat" into
        // "cbt".
        StringValue replacementResult = new StringValue(targetString.replaceAll(pattern, replacement));

        SingleAssignment replacementMatch = new SingleAssignment();
        replacementMatch.setTarget(callOp);
        replacementMatch.addAssignment(replacementResult);

        return Collections.singleton((Assignment) replacementMatch);
    }
}
