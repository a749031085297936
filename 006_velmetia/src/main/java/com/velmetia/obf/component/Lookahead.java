/*
 * Checks a whole char array against a component, with optional negation, giving a
 * ConditionOutcome.
 */
package com.velmetia.obf.component;

import com.velmetia.obf.rules.ConditionOutcome;

public interface Lookahead {
    ConditionOutcome lookahead(char[] chars, boolean negated);
}
