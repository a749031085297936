/*
 * Offers one static resolve hook over a parse result, candidate, reference and walk context; none
 * of its arguments affect the answer.
 */
package com.velmetia.logic;

import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.ast.Expressible;

public class MatchResolver {

	// Always reports an undefined outcome.
	public static TriState resolve(ParseResultView node, Expressible candidate, Expressible reference, WalkContext data) {
		return TriState.UNDEFINED;
	}

}
