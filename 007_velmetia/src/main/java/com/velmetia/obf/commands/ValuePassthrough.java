package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.engine.Environment;
import com.velmetia.obf.engine.Scope;
import com.velmetia.obf.engine.Context;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.results.Match;
import com.velmetia.obf.results.Result;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Translation function which assigns its value to its call operand (node)
 */
public class ValuePassthrough extends BaseFunction {

	@Override
	public Set<Result> resolveValue(Object coll, List<Argument> params, EvalResult value, ExpressionNode call, Environment env,
                                    Scope scope, Context context) {
        // The call operand must be an Operand.
        Operand callOp = (Operand) call.getOperand();
        
        if (env.getReferences().isReferenced(callOp.getSymbol())) {
			// node is referenced in another match
			return Collections.emptySet();
		}

        // Only matched in DATA_MODEL scope; otherwise null.
        if (scope.has(Scope.DATA_MODEL)) {
            Match match = new Match();
            match.setTarget(callOp);
            // The incoming EvalResult instance itself becomes the result, unchanged.
            match.setResult(value);

            return Collections.singleton((Result) match);
        }
        return null;
	}
}
