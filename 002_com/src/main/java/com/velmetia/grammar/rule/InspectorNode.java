/*
 * Fragment that lets an inspector expression choose the state in which matching continues. execute
 * asks the expression to supply states from the current one and switches the context to the first
 * of them. A null result leaves the state unchanged, and when there are several results only the
 * first is used and an unsupported-multiple-results message is reported.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.ExpressionStatement;
import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.messages.LogMessage;

public class InspectorNode implements Fragment {
    private static final long serialVersionUID = 1L;
    private final ExpressionStatement inspector;

    public InspectorNode(ExpressionStatement inspector) {
        this.inspector = inspector;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
        com.velmetia.obf.cfg.TreeNode[] matches = inspector.getExpression().supply(context.getState(), walkContext);
        if (matches != null) {
            // A non-null array must hold at least one element, since index 0 is read without a
            // length check.
            context.setState(matches[0]);
            if (matches.length > 1) {
                walkContext.getReporter().report(LogMessage.UNSUPPORTED_MULTIPLE_RESULTS_IN_INSPECTOR_FRAGMENT);
            }
        }
    }

    public ExpressionStatement getInspector() {
        return inspector;
    }

    /**
     * Returns a string representation of this grammar fragment.
     */
    @Override
    public String toString() {
        // Renders the simple class name of the inspector expression, not its text.
        StringBuilder builder = new StringBuilder();
        builder.append("InspectorNode '");
        builder.append(inspector.getExpression().getClass().getSimpleName());
        builder.append("'");
        return builder.toString();
    }

    @Override
    public TreeNode getDefinition() {
        return getInspector();
    }
}
