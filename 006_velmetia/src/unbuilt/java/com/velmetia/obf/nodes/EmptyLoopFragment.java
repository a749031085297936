/*
 * Marks a loop as one that runs zero times. It calls LoopExecutor.runEmpty with the current chain,
 * the loop and the walk context, and sets the empty flag on the object it returns. The parse
 * context's cursor and chain are left unchanged.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.execution.LoopExecutor;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.walker.WalkContext;

/**
 * Fragment for a loop without iterations; marks the loop as empty.
 */
public class EmptyLoopFragment implements Fragment {
    private static final long serialVersionUID = 1L;

    public EmptyLoopFragment(Scope loop) {
        this.loop = loop;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        // Whatever runEmpty returns is flagged at once; this fragment keeps no reference to it.
        LoopExecutor.runEmpty(context.getContext(), loop, walkContext).setEmpty(true);
    }

    public Scope getLoop() {
        return loop;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example output: "empty loop 'item in items'".
        builder.append("empty loop '");
        builder.append(loop.getLoopVariable().getLiteral3());
        builder.append(" in ");
        builder.append(loop.getContainer().getLiteral3());
        builder.append("'");
        return builder.toString();
    }

    private final Scope loop;

    @Override
    public Node getNode() {
        return getLoop();
    }

}
