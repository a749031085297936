/*
 * Fragment that marks a loop body as empty in the current parse state. execute asks ForEachHandler
 * to resolve the body part of the loop in that state and sets its empty flag. It neither replaces
 * the state nor changes the current match.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.Loop;
import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.match.ForEachHandler;

public class EmptyLoopNode implements Fragment {
    private static final long serialVersionUID = 1L;
    private final Loop loop;

    public EmptyLoopNode(Loop loop) {
        this.loop = loop;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
        ForEachHandler.resolveBodyPart(context.getState(), loop, walkContext).setEmpty(true);
    }

    public Loop getLoop() {
        return loop;
    }

    /**
     * Returns a string representation of this grammar fragment.
     */
    @Override
    public String toString() {
        // Renders as empty loop 'head in graph', using the cached text of the loop's head and
        // graph.
        StringBuilder builder = new StringBuilder();
        builder.append("empty loop '");
        builder.append(loop.getHead().getCache());
        builder.append(" in ");
        builder.append(loop.getGraph().getCache());
        builder.append("'");
        return builder.toString();
    }

    @Override
    public TreeNode getDefinition() {
        return getLoop();
    }
}
