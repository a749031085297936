package com.velmetia.obf.match;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.constraints.ConstraintResolver;
import com.velmetia.obf.expression.ExpressionList;

/**
 * Rule for an assignment: it is recorded as a set directive of the node, so later rules can
 * apply conditions and conventions to it. A string value gets the convention that the handler
 * infers from its parts.
 */
public class AssignmentParser extends AbstractRule<Assignment> {

    private static final long serialVersionUID = 1L;

    private ConstraintResolver handler;

    /**
     * Whether values of the recorded assignments may be propagated.
     */
    private boolean enabled;

    public void setHandler(ConstraintResolver handler) {
        this.handler = handler;
    }

    public ConstraintResolver getHandler() {
        return handler;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean handle(TreeNode node, Assignment assignment, WalkContext walkContext) {
        processAssignment(node, assignment, walkContext);
        return true;
    }

    public void processAssignment(TreeNode state, Assignment assignment, WalkContext walkContext) {
        ExpressionList directive = new ExpressionList();
        directive.setStatement(assignment);
        directive.setEnabled(enabled);
        TermWrapper value = assignment.getValue();
        if (handler != null && value != null && value.getOperand() instanceof StringValueNode) {
            directive.setConvention(handler.inferConstraint(state, (StringValueNode) value.getOperand(), walkContext));
        }
        // adds the directive to the node
        state.containsGroup(directive);
    }
}
