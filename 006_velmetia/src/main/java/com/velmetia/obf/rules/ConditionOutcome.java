package com.velmetia.obf.rules;

/**
 * Outcome of deciding a condition. TRUE, FALSE and UNKNOWN are the three-valued truth of an
 * evaluated expression; MATCH, NO_MATCH and UNDECIDED answer a lookahead on input chars;
 * SATISFIED, VIOLATED, EXPECTED_TRUE and EXPECTED_FALSE tell how a reasoned condition stands
 * against the outcome expected of it; FAILED, SKIPPED and INCOMPATIBLE end reasoning without one.
 */
public enum ConditionOutcome {
	TRUE, FALSE, UNKNOWN,
	MATCH, NO_MATCH, UNDECIDED,
	SATISFIED, VIOLATED, EXPECTED_TRUE, EXPECTED_FALSE,
	FAILED, SKIPPED, INCOMPATIBLE;

	public static final int AND_OP = 10;
	public static final int OR_OP = 11;

	public static ConditionOutcome ofBoolean(boolean value) {
		return value ? TRUE : FALSE;
	}

	/**
	 * Three-valued AND (10) and OR (11): a FALSE operand decides AND and a TRUE operand decides
	 * OR; otherwise any operand that is not TRUE or FALSE gives UNKNOWN.
	 */
	public static ConditionOutcome combine(int operator, ConditionOutcome a, ConditionOutcome b) {
		if (operator == AND_OP) {
			if (a == FALSE || b == FALSE) {
				return FALSE;
			}
			return a == TRUE && b == TRUE ? TRUE : UNKNOWN;
		} else if (operator == OR_OP) {
			if (a == TRUE || b == TRUE) {
				return TRUE;
			}
			return a == FALSE && b == FALSE ? FALSE : UNKNOWN;
		}
		throw new IllegalArgumentException("expected 'and' or 'or' as operand.");
	}

	/**
	 * Swaps TRUE and FALSE, MATCH and NO_MATCH, SATISFIED and VIOLATED, EXPECTED_TRUE and
	 * EXPECTED_FALSE; every other outcome stays.
	 */
	public ConditionOutcome negate() {
		switch (this) {
		case TRUE: return FALSE;
		case FALSE: return TRUE;
		case MATCH: return NO_MATCH;
		case NO_MATCH: return MATCH;
		case SATISFIED: return VIOLATED;
		case VIOLATED: return SATISFIED;
		case EXPECTED_TRUE: return EXPECTED_FALSE;
		case EXPECTED_FALSE: return EXPECTED_TRUE;
		default: return this;
		}
	}
}
