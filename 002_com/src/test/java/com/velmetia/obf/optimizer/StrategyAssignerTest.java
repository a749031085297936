package com.velmetia.obf.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Variable;

import org.junit.jupiter.api.Test;

/**
 * The assigner gives an assignment a convention only where its variable leads on to a block, a
 * reference or another such assignment.
 */
class StrategyAssignerTest {

	private static Assignment assign(Variable target, Variable value) {
		Assignment assignment = new Assignment();
		assignment.setVariable(target);
		assignment.addChild(target);
		TermWrapper wrapper = new TermWrapper();
		wrapper.setOperand(value);
		wrapper.addChild(value);
		assignment.setValue(wrapper);
		assignment.addChild(wrapper);
		return assignment;
	}

	@Test
	void aSwapOfTwoVariablesThatLeadNowhereIsHidden() {
		Variable a = new Variable();
		Variable aUse = new Variable();
		Variable b = new Variable();
		Variable bUse = new Variable();
		a.addDependent(aUse);
		b.addDependent(bUse);
		// #set( $a := $b ) #set( $b := $a )
		Assignment aIsB = assign(a, bUse);
		assign(b, aUse);

		new StrategyAssigner().assignAssignment(aIsB, null, null);

		assertTrue(aIsB.isHidden());
	}
}
