package com.velmetia.obf.rules;

/** A term of an assignment rule's condition, as the result viewer lists it (by its text). */
public interface ConditionTerm {
}
