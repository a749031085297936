/*
 * Fragment that enters an included macro root. execute creates a fresh Resolver as a child of the
 * current state at the same depth and records an InitialAssignment for the invocation, both on the
 * context's include stack and as the caller's pending stack. It then makes the resolver the
 * context's state, with no current match, so the fragments that follow run inside the included
 * root while the caller state stays marked.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.InitialAssignment;

import java.util.Stack;

public class IncludedRootNode implements Fragment {
    private static final long serialVersionUID = 1L;
    private final MacroInvocation root;
    /**
     * The nested flag is passed to InitialAssignment; only a non-nested root looks up the
     * declaration for its enclosing loop.
     */
    private final boolean nested;

    public IncludedRootNode(MacroInvocation root, boolean nested) {
        this.root = root;
        this.nested = nested;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
        MacroInvocation macroInvocation = getRoot();

        Resolver resolver = new Resolver();

        com.velmetia.obf.cfg.TreeNode callContext = context.getState();
        callContext.setSettings(macroInvocation);
        // The resolver starts at the caller's depth, so matching goes on from the same position.
        resolver.setDepth(callContext.getDepth());

        InitialAssignment initialAssignment;
        initialAssignment = new InitialAssignment(macroInvocation, callContext, resolver, nested);
        if (!nested) {
            Loop forEach = macroInvocation.getEnclosingLoop();
            if (forEach != null) {
                initialAssignment.setLocalVariable(callContext.findDeclarationFor(forEach, walkContext));
            }
        }
        context.getIncludeStack().add(initialAssignment);

        // A new stack holding only this assignment becomes the caller's pending stack, while the
        // context's include stack keeps every assignment pushed so far.
        Stack<InitialAssignment> pending = new Stack<InitialAssignment>();
        pending.add(initialAssignment);
        callContext.setPendingStack(pending);
        callContext.setMarked(true);

        callContext.addChild(resolver);
        context.setState(resolver);
        // With the current match cleared, the first element added inside the resolver does not
        // link to the caller's last element.
        context.setCurrentMatch(null);
    }

    public MacroInvocation getRoot() {
        return root;
    }

    /**
     * Returns a string representation of this grammar fragment.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IncludedRootNode '");
        builder.append(root.getCallee().getName());
        builder.append("'");
        return builder.toString();
    }

    @Override
    public TreeNode getDefinition() {
        return getRoot();
    }
}
