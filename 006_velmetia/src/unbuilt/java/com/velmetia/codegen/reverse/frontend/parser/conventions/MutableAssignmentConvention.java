/*
 * Special convention that records one Variable as its assignment, and whose createMatcher always
 * returns the static EmptyComponent.INSTANCE. setAssignment reports whether the stored reference
 * actually changed, so callers can react only to real updates.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.EmptyComponent;
import com.velmetia.obf.model.ConnectionGroup;

public class MutableAssignmentConvention extends ContentConvention2 implements SpecialConvention {
    private static final long serialVersionUID = 1L;
    private Variable assignment;

    public MutableAssignmentConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return EmptyComponent.INSTANCE;
	}

    // returns true if the assignment changed
    public boolean setAssignment(final Variable variable) {
        boolean setAssignment = false;
        // Comparison is by identity, so an equal but distinct Variable still counts as a change,
        // and passing null clears a non-null assignment and returns true.
        if (this.assignment != variable) {
            this.assignment = variable;
            setAssignment = true;
        }
        return setAssignment;
    }

    public Variable getAssignment() {
        return this.assignment;
    }
}
