/*
 * Fragment for a variable whose match rule comes from the component that ComponentFactory creates
 * for it. The rule is built lazily and cached after the first successful call.
 */
package com.velmetia.obf.nodes;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.NonNullCharSet;
import com.velmetia.automaton.StateNode;
import com.velmetia.codegen.reverse.frontend.parser.conventions.ContentConvention2;
import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.fragment.AbstractFragment;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.factory.ComponentFactory;

import java.util.List;

public final class SpecialNode extends AbstractFragment<Variable> {
    private static final long serialVersionUID = 1L;
    private StateNode automaton;

    public SpecialNode(Variable variable, List<Fragment<?>> lifecycle, List<Body> bodies) {
        super(variable, lifecycle, bodies);
    }

    @Override
    public StateNode getRule() {
        if (automaton == null) {
            ContentConvention2 context = getNode().getConvention();
            Component2 matcher = ComponentFactory.create(getNode(), context);
            // With no component, the rule falls back to a NonNullCharSet node that loops on itself
            // and leads to EndNode.
            if (matcher == null) {
                StateNode n = new StateNode(NonNullCharSet.getInstance());
                n.addChild(n);
                n.addChild(EndNode.getInstance());
                automaton = n;
            } else {
                // A component whose createAutomaton throws, such as BlockComment or LineComment,
                // makes this call throw, and then nothing is cached.
                automaton = matcher.getAutomaton();
            }
        }
        return automaton;
    }

    @Override
    public String toString() {
        // Prints the quoted variable name followed by the superclass text.
        StringBuilder result = new StringBuilder();
        result.append("'");
        result.append(getNode().getName());
        result.append("': ");
        result.append(super.toString());
        return result.toString();
    }
}
