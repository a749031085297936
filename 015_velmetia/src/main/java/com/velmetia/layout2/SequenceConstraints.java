package com.velmetia.layout2;

public interface SequenceConstraints {
    /**
     * A fixed string key, the same value on every access.
     */
    Object MEMENTO_KEY = mementoKey();

	Object getConstraints();

    void dispose();

    void addBefore(Object ref, Object after);

    void addAfter(Object obj1, Object object2);

    void addFirst(Object object);

    void addLast(Object object);

    static Object mementoKey() {
        return "y.layout.hierarchic.incremental.SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY";
    }
}
