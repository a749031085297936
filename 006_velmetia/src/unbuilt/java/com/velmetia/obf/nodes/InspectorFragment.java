/*
 * Runs the inspector's implementation on the current chain. When it returns an array, the first
 * chain becomes the current context. Any further results are reported as unsupported and dropped.
 * A null result leaves the context as it was, and the cursor is never touched.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.InspectorNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

/**
 * Fragment that runs an inspector on the current chain.
 */
public class InspectorFragment implements Fragment {
    private static final long serialVersionUID = 1L;

    public InspectorFragment(InspectorNode inspector) {
        this.inspector = inspector;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        Chain chain = context.getContext();
        Chain[] result = inspector.getImpl().inspect(chain, walkContext);
        if (result != null) {
            // Only the first chain is used; the cursor still refers to an element from the
            // previous chain.
            context.setContext(result[0]);
            if (result.length > 1) {
                // Reported through the model's log; the extra chains are not kept.
                walkContext.getModel().report(LogMessage.UNSUPPORTED_MULTIPLE_RESULTS_IN_INSPECTOR_FRAGMENT);
            }
        }
    }

    public InspectorNode getInspector() {
        return inspector;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("InspectorNode '");
        // Uses the implementation's simple class name, so two inspectors of the same class render
        // alike.
        builder.append(inspector.getImpl().getClass().getSimpleName());
        builder.append("'");
        return builder.toString();
    }

    private final InspectorNode inspector;

    @Override
    public Node getNode() {
        return getInspector();
    }

}
