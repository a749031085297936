/*
 * For any condition, directive or context, resolve returns UNDECIDED, so no caller gets a decided
 * outcome from it.
 */
package com.velmetia.obf.rules;

import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;

public class ResultFactory {

    public static ConditionOutcome resolve(MatchContext context, Expressible condition, Expressible directive, WalkContext walkContext) {
        return ConditionOutcome.UNDECIDED;
    }
}
