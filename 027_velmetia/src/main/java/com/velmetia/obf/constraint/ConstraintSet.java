package com.velmetia.obf.constraint;

import java.util.Iterator;
import java.util.List;

/**
 * A set of constraints and members, as the result viewer lists it: the constraints first, then
 * the members.
 */
public interface ConstraintSet {

	/** The members, <code>null</code> for none. */
	List<?> getMembers();

	int getConstraintCount();

	Iterator<Constraint> constraintIterator();

	/** The assignments the set holds. */
	List<?> getAssignments();
}
