package com.velmetia.obf.assignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.ast.Variable;

import org.junit.jupiter.api.Test;

class SingleAssignmentTest {

	@Test
	void aCopyOfAnAssignmentWithoutValuesKeepsItsTarget() {
		Variable target = new Variable();
		SingleAssignment assignment = new SingleAssignment();
		assignment.setTarget(target);

		assertSame(target, assignment.duplicate().getTarget());
		assertSame(target, assignment.copy().getTarget());
		assertEquals(0, assignment.duplicate().assignmentCount());
	}
}
