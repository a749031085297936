/*
 * Fragment sequence whose definition is an end-of-file ConstantTerm. It passes its fragments and
 * includes to FragmentSequence unchanged and returns null from getGrammar instead of a grammar
 * node. Its string form is the inherited one prefixed with "<eof>: ".
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.ConstantTerm;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.fragment.Fragment;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.obf.automaton.Node;

import java.util.List;

public class EndOfFileSequence extends FragmentSequence<ConstantTerm> {
    private static final long serialVersionUID = 1L;

    public EndOfFileSequence(ConstantTerm definition, List<Fragment<?>> fragments, List<MacroInvocation> includes) {
        super(definition, fragments, includes);
    }

    @Override
    public Node getGrammar() {
        return null;
    }

    /**
     * Returns a string representation of this grammar fragment.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<eof>: ");
        builder.append(super.toString());
        return builder.toString();
    }
}
