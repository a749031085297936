package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.ListNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.engine.Environment;
import com.velmetia.obf.engine.Scope;
import com.velmetia.obf.engine.Context;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.values.ConstantValue;
import com.velmetia.obf.results.Match;
import com.velmetia.obf.results.Result;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Replaces regex matches in the value and resolves the call operand to the result.
 */
public class StringReplacer extends BaseFunction {

    @Override
	public Set<Result> resolveValue(Object obj, List<Argument> params, EvalResult value, ExpressionNode call, Environment env,
                                    Scope scope, Context context) {
        Operand callOp = (Operand) call.getOperand();

        String targetString = value.asString();
        // params[0] is the replacement and params[1] the pattern, in that order.
        String replacement = ((ListNode) ((Operand) params.get(0))).getText();
        String pattern = ((ListNode) ((Operand) params.get(1))).getText();

        // The pattern is a regex, and "$" and "\" are special in the replacement; "caab" with "a+"
        // and "b" gives "cbb". An invalid pattern throws PatternSyntaxException.
        ConstantValue replacementResult = new ConstantValue(targetString.replaceAll(pattern, replacement));

        Match replacementMatch = new Match();
        replacementMatch.setTarget(callOp);
        replacementMatch.setResult(replacementResult);

        return Collections.singleton((Result) replacementMatch);
    }
}
