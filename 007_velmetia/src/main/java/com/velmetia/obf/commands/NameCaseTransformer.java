package com.velmetia.obf.commands;

import com.velmetia.codegen.util.NameCase;
import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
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
 * Translation function which converts the case of names, using camel case if so configured.
 */
public class NameCaseTransformer extends BaseFunction {

    /**
     * When true, names go through toCamelCase; when false, through fromCamelCase.
     */
    private final boolean camel;

    public NameCaseTransformer(boolean camelCase) {
        this.camel = camelCase;
    }

	@Override
	public Set<Result> resolveValue(Object coll, List<Argument> params, EvalResult value, ExpressionNode call, Environment env,
                                    Scope scope, Context context) {
        Operand callOp = (Operand) call.getOperand();

		// A referenced operand gets no match, so the other match on it stays in effect.
		if (env.getReferences().isReferenced(callOp.getSymbol())) {
			return Collections.emptySet();
		}

        // Only translated in DATA_MODEL scope; otherwise null.
        if (scope.has(Scope.DATA_MODEL)) { // data model translation
            String nameToBeTransformed = value.asString();
            Match m = new Match();
            m.setTarget(callOp);
            m.setResult(new ConstantValue(camel ? NameCase.toCamelCase(
                    nameToBeTransformed) : NameCase.fromCamelCase(nameToBeTransformed)));
    
            return Collections.singleton((Result) m);
        }
        return null;
	}
}
