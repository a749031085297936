/*
 * A three-valued logic type with exactly three shared instances, compared by reference. combine
 * applies Kleene-style AND and OR, selected by an int code, and negate swaps TRUE and FALSE while
 * keeping UNDEFINED.
 */
package com.velmetia.logic;

public class TriState {
    /** The value is true. */
    public static final TriState TRUE = new TriState();

    /** The value is unknown. */
    public static final TriState UNDEFINED = new TriState();

    /** The value is false. */
    public static final TriState FALSE = new TriState();

    /**
     * Operator codes for combine. Only AND_OP and OR_OP are accepted there, so passing
     * OPERATOR_TWELVE makes combine throw IllegalArgumentException.
     */
    public static final int AND_OP = 10;

    public static final int OR_OP = 11;

    public static final int OPERATOR_TWELVE = 12;

    /** Private constructor (cannot be instantiated). */
    private TriState() {
    }

    public static TriState ofBoolean(boolean val) {
        if(val)
            return TRUE;
        else
            return FALSE;
    }

    /**
     * FALSE dominates AND and TRUE dominates OR, whatever the other side is. A null argument
     * behaves like UNDEFINED, so AND of TRUE and null gives UNDEFINED.
     */
    public static TriState combine(int operator, TriState a, TriState b) {
        if(operator == AND_OP) {
            if(a == FALSE) {
                return FALSE;
            } else if(b == FALSE) {
                return FALSE;
            } else if(a == TRUE && b == TRUE) {
                return TRUE;
            } else {
                return UNDEFINED;
            }
        } else if (operator == OR_OP) {
            if(a == TRUE) {
                return TRUE;
            } else if (b == TRUE) {
                return TRUE;
            } else if (a == FALSE && b == FALSE) {
                return FALSE;
            } else {
                return UNDEFINED;
            }
        } else {
            throw new IllegalArgumentException("expected 'and' or 'or' as operand.");
        }
    }

    /**
     * UNDEFINED maps to itself, so negating twice always returns the original value.
     */
    public TriState negate() {
        if (this == TRUE) {
            return FALSE;
        } else if (this == FALSE) {
            return TRUE;
        } else {
            return UNDEFINED;
        }
    }

    @Override
    public String toString() {
        if(this == TriState.TRUE) {
            return "true";
        } else if (this == TriState.FALSE) {
            return "false";
        } else {
            return "undef";
        }
    }

    public void doNothing() {

    }
}
