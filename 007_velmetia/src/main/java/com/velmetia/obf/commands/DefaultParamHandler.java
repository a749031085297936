package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.text.RangedText;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;

/**
 * Handles assignment of value to default parameter
 */
public class DefaultParamHandler extends AbstractHandler {

    /**
     * Computes the operation of the command
     */
    public Set<Assignment> handle(Object obj, List<TreeNode> params,
                                    Value param, Variable call,
                                    InfoNode env, LoadState scope, ResolverContext context) {
        // params[0] must be an Expressible naming a variable and params[1] the default expression. The
        // model branch also reads params[3] as an IntLiteralNode.
        Expressible param0 = (Expressible) params.get(0);

        Object value = env.getValues().get(param0.getCache().getLiteral());
        if (value == null) {
            // no value was resolved for the first argument
            TreeNode arg2 = params.get(1);
            if (arg2 instanceof Variable) {
                Variable arg2Expr = (Variable) arg2;
                Expressible expr2Operand = arg2Expr.getReceiver();
                if (!(expr2Operand == null)) {
                    // Symbols are compared by identity. Only a default that refers to the same
                    // symbol gets a deferred match, and the method still returns null.
                    if (param0.getCache() == expr2Operand.getCache()) {
                        // Stays "" only until replaced. A non-ObjectValue param, or a value that is
                        // not RangedText, returns null before anything is queued.
                        String newValue = "";
                        if (param instanceof ObjectValue) {
                            Object evaluated = ((ObjectValue) param).getValue();
                            if (evaluated instanceof RangedText) {
                                newValue = ((RangedText) evaluated).getContent();
                            } else {
                                return null;
                            }
                        } else {
                            return null;
                        }

                        StringValue valueHolder = new StringValue(newValue);
                        SingleAssignment newMatch = new SingleAssignment();
                        newMatch.setTarget(arg2Expr);
                        newMatch.addAssignment(valueHolder);
                        // Queued on the environment instead of returned, so this call contributes
                        // no direct result.
                        env.getAnnotations().add(newMatch);
                    }
                }
            }
            return null;
        }

        // perform procedure for data model elements
        if (value instanceof EObject) {
            LayoutKey resource = env.getReference();
            // Without a layout key, model elements are not handled: no load phase of the engine
            // handles them without one.
            if (resource == null) {
                return null;
            }
            EObject modelElement = (EObject) value;

            if (param instanceof ObjectValue) {
                Object evaluated = ((ObjectValue) param).getValue();
                String newValue = null;
                if (evaluated instanceof RangedText) {
                    newValue = ((RangedText) evaluated).getContent();
                } else {
                    return null;
                }

                // get expression
                TreeNode arg2 = params.get(1);
                if (arg2 instanceof Variable) {
                    Variable arg2Expr = (Variable) arg2;

                    StringValue valueHolder = new StringValue(newValue);
                    SingleAssignment newMatch = new SingleAssignment();
                    newMatch.setTarget(arg2Expr);
                    newMatch.addAssignment(valueHolder);

                    // add to modifications - something was found
                    NumberLiteral nthOperand = (NumberLiteral) params.get(3);
                    if (resource != null) {
                        env.getBinder().applyValue(resource, modelElement, nthOperand.getNumber().intValue(), evaluated,
                                context.getReporter());
                    }

                    return Collections.singleton((Assignment) newMatch);
                } else {
                    // Only Variable defaults are supported.
                    throw new UnsupportedOperationException("Unknown type of default param \""
                            + arg2.getClass().getName() + "\"");
                }
            }
        }

        // Reached for values that are not EObjects, or when param is not a ObjectValue.
        return null;
    }

}
