/*
 * Fragment that applies one Assignment to the parse state: execute passes the context's current
 * state, the stored assignment and the walk context to a shared AssignmentParser, which does the
 * actual work.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.match.AssignmentParser;

public class AssignmentNode implements Fragment {
    private static final long serialVersionUID = 1L;
    /**
     * A single parser instance serves every node; being static, it is not part of the serialized
     * form of a node.
     */
    private static final AssignmentParser assigner = new AssignmentParser();
    private final Assignment assignment;

    public AssignmentNode(Assignment assignment) {
        this.assignment = assignment;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
        assigner.processAssignment(context.getState(), getAssignment(), walkContext);
    }

    public Assignment getAssignment() {
        return assignment;
    }

    @Override
    public String toString() {
        // Renders as AssignmentNode 'x := v', using the variable's cached text and the value's
        // operand.
        StringBuilder builder = new StringBuilder();
        builder.append("AssignmentNode '");
        builder.append(assignment.getVariable().getCache());
        builder.append(" := ");
        builder.append(assignment.getValue().getOperand());
        builder.append("'");
        return builder.toString();
    }

    @Override
    public TreeNode getDefinition() {
        return getAssignment();
    }
}
