/*
 * Switches parsing into an included root body. It enters the body on the current chain and creates
 * a new ParseFrame at the chain's position. It records an Assumption that is bound to the body's
 * scope unless the body is inlined. The assumption goes onto the context's stack and into a fresh
 * one-element stack set on the chain. The frame then becomes the current context, with no cursor.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.binding.Assumption;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.ParseFrame;
import com.velmetia.obf.walker.WalkContext;

import java.util.Stack;

/**
 * Fragment that enters an included root body in a new parse frame.
 */
public class IncludedRootFragment implements Fragment {
    private static final long serialVersionUID = 1L;

    public IncludedRootFragment(Body root, boolean inlined) {
        this.root = root;
        this.inline = inlined;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        Body included = getRoot();
        ParseFrame frame = new ParseFrame();
        Chain chain = context.getContext();
        chain.enterBody(included);
        // The frame starts where the outer chain stands after entering the body.
        frame.setPosition(chain.getPosition());
        Assumption assumption = new Assumption(included, chain, frame, inline);
        // Inlined bodies get no scope binding; a body without a scope also gets none.
        if (!inline) {
            Scope scope = included.getScope();
            if (scope != null) {
                assumption.setBinding(chain.bind(scope, walkContext));
            }
        }
        context.getStack().add(assumption);
        // The context's stack collects assumptions across fragments, while the chain receives a
        // new stack that holds only this one.
        Stack<Assumption> assumptions = new Stack<Assumption>();
        assumptions.add(assumption);
        chain.setStack(assumptions);
        chain.setRootIncluded(true);
        chain.pushFrame(frame);
        // The frame replaces the chain in the parse context, so later fragments add their elements
        // to the frame.
        context.setContext(frame);
        // Cleared so the first element added in the new frame has no previous element.
        context.setCursor(null);
    }

    public Body getRoot() {
        return root;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IncludedRootNode '");
        builder.append(root.getTargetClass().getName());
        builder.append("'");
        return builder.toString();
    }

    private final Body root;
    private final boolean inline;

    @Override
    public Node getNode() {
        return getRoot();
    }

}
