package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.expression.IntLiteralNode;
import com.velmetia.obf.engine.Environment;
import com.velmetia.obf.engine.Scope;
import com.velmetia.obf.engine.Resolver;
import com.velmetia.obf.engine.Context;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.values.ConstantValue;
import com.velmetia.obf.results.Match;
import com.velmetia.obf.results.Result;
import com.velmetia.obf.resource.Resource;
import com.velmetia.obf.text.RangedText;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * Handles assignment of value to default parameter
 */
public class DefaultParamHandler extends BaseFunction {

    /**
     * Computes the operation of the command
     */
    public Set<Result> resolveValue(Object obj, List<Argument> params,
                                    EvalResult param, ExpressionNode call,
                                    Environment env, Scope scope, Context context) {
        // params[0] must be an Operand naming a variable and params[1] the default expression. The
        // model branch also reads params[3] as an IntLiteralNode.
        Operand param0 = (Operand) params.get(0);

        Object value = env.getVariables().get(param0.getSymbol().getLiteral());
        if (value == null) {
            // no value was resolved for the first argument
            Argument arg2 = params.get(1);
            if (arg2 instanceof ExpressionNode) {
                ExpressionNode arg2Expr = (ExpressionNode) arg2;
                Operand expr2Operand = arg2Expr.getOperand();
                if (!(expr2Operand == null)) {
                    // Symbols are compared by identity. Only a default that refers to the same
                    // symbol gets a deferred match, and the method still returns null.
                    if (param0.getSymbol() == expr2Operand.getSymbol()) {
                        // Stays "" only until replaced. A non-Resolver param, or a value that is
                        // not RangedText, returns null before anything is queued.
                        String newValue = "";
                        if (param instanceof Resolver) {
                            Object evaluated = ((Resolver) param).getValue();
                            if (evaluated instanceof RangedText) {
                                newValue = ((RangedText) evaluated).getContent();
                            } else {
                                return null;
                            }
                        } else {
                            return null;
                        }

                        ConstantValue valueHolder = new ConstantValue(newValue);
                        Match newMatch = new Match();
                        newMatch.setTarget(arg2Expr);
                        newMatch.setResult(valueHolder);
                        // Queued on the environment instead of returned, so this call contributes
                        // no direct result.
                        env.getDeferredMatches().add(newMatch);
                    }
                }
            }
            return null;
        }

        // perform procedure for data model elements
        if (value instanceof EObject) {
            Resource resource = env.getResource();
            // Without a resource, model elements are handled only in WITHOUT_RESOURCE scope. The
            // match is then still returned, but no modification is recorded.
            if (resource == null && !scope.has(Scope.WITHOUT_RESOURCE)) {
                return null;
            }
            EObject modelElement = (EObject) value;

            if (param instanceof Resolver) {
                Object evaluated = ((Resolver) param).getValue();
                String newValue = null;
                if (evaluated instanceof RangedText) {
                    newValue = ((RangedText) evaluated).getContent();
                } else {
                    return null;
                }

                // get expression
                Argument arg2 = params.get(1);
                if (arg2 instanceof ExpressionNode) {
                    ExpressionNode arg2Expr = (ExpressionNode) arg2;

                    ConstantValue valueHolder = new ConstantValue(newValue);
                    Match newMatch = new Match();
                    newMatch.setTarget(arg2Expr);
                    newMatch.setResult(valueHolder);

                    // add to modifications - something was found
                    IntLiteralNode nthOperand = (IntLiteralNode) params.get(3);
                    if (resource != null) {
                        env.getModifications().record(resource, modelElement, nthOperand.getValue().intValue(), evaluated,
                                context.getProblems());
                    }

                    return Collections.singleton((Result) newMatch);
                } else {
                    // Only ExpressionNode defaults are supported.
                    throw new UnsupportedOperationException("Unknown type of default param \""
                            + arg2.getClass().getName() + "\"");
                }
            }
        }

        // Reached for values that are not EObjects, or when param is not a Resolver.
        return null;
    }

}
