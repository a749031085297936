/*
 * Declares how ordering constraints are recorded: an object placed before or after a reference, or
 * first or last, along with getConstraints, dispose and a memento data-map key.
 */
package com.velmetia.layout2;

public interface SequenceConstraints {
    Object MEMENTO_KEY = mementoKey();

	Object getConstraints();

    void dispose();

    void addBefore(Object reference, Object before);

    void addAfter(Object reference, Object after);

    void addFirst(Object object);

    void addLast(Object object);

    static Object mementoKey() {
        return "y.layout.hierarchic.incremental.SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY";
    }
}
