package com.velmetia.grammar.component;

import com.velmetia.logic.TriState;

/**
 * A component that can decide from a whole candidate text whether it matches, without stepping
 * char by char. wholeInput inverts the answer (the candidate must not match).
 */
public interface ParseResult {

	TriState evaluate(char[] input, boolean wholeInput);
}
