/*
 * A fragment sequence keyed on an end-of-file placeholder. It stores the node, fragments and rules
 * through the base constructor, has no StateNode rule, and prefixes the base rendering with
 * "<eof>: ".
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.Placeholder;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.fragment.AbstractFragment;
import com.velmetia.obf.fragment.Fragment;

import java.util.List;

public class EofSequenceFragment extends AbstractFragment<Placeholder> {

    private static final long serialVersionUID = 1L;

    public EofSequenceFragment(Placeholder eof, List<Fragment<?>> fragments, List<Body> rules) {
        super(eof, fragments, rules);
    }

    @Override
    public StateNode getRule() {
        // Callers of getRule must allow null for this subclass.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example: fragments "a" and "b" render as "<eof>: [a], [b]".
        builder.append("<eof>: ");
        builder.append(super.toString());
        return builder.toString();
    }
}
