/*
 * Special convention that matches through the shared EmptyMatcher and separately tracks one
 * assigned Variable, which updateAssignment replaces.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.ast.Variable;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.EmptyMatcher;
import com.velmetia.obf.ast.Template;

public class MutableAssignmentConvention extends Convention implements SpecialConvention {

	private static final long serialVersionUID = 1L;

	private Variable assignment;

	@Override
	public Component createComponent(Template template) {
		return EmptyMatcher.INSTANCE;
	}

	/**
	 * Sets the assignment and returns whether it has changed.
	 */
	public boolean updateAssignment(Variable assignment) {
		boolean result = false;
		// Compares references, not equals: passing the same object, or passing null while null is
		// held, returns false.
		if(this.assignment != assignment) {
			this.assignment = assignment;
			result = true;
		}
		return result;
	}

	public Variable getAssignment() {
		return this.assignment;
	}

}
