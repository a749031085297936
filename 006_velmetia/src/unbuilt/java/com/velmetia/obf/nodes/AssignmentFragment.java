/*
 * Wraps a SetDirective. When executed, it passes the directive, the current chain and the walk
 * context to one Assigner that all instances share; its node is the directive itself.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.execution.Assigner;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.walker.WalkContext;

public class AssignmentFragment implements Fragment {
    private static final long serialVersionUID = 1L;

    public AssignmentFragment(SetDirective assignment) {
        this.assignment = assignment;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        // context.getContext() is whichever chain the preceding fragments left active, so the
        // assignment lands on that chain.
        assigner.assign(context.getContext(), getAssignment(), walkContext);
    }

    public SetDirective getAssignment() {
        return assignment;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example output: "AssignmentNode 'x := expr'".
        builder.append("AssignmentNode '");
        builder.append(assignment.getVariable().getLiteral3());
        builder.append(" := ");
        builder.append(assignment.getValue().getExpression());
        builder.append("'");
        return builder.toString();
    }

    private final SetDirective assignment;

    /**
     * Static, so one instance serves every fragment and is not part of the serialized state.
     */
    private static final Assigner assigner = new Assigner();

    @Override
    public Node getNode() {
        return getAssignment();
    }

}
