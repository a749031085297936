package com.velmetia.obf.reasoning;

import com.velmetia.ast.Loop;
import com.velmetia.ast.Variable;
import com.velmetia.expressions.Literal;
import com.velmetia.logic.EngineHandler;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.MutableAssignment;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.messages.AnalysisMessage;

/**
 * Reasons about a variable (or a method call). A bound value decides the outcome; otherwise the
 * expectation is recorded as a condition of the parse result and assumed to hold.
 */
public class VariableReasoner extends EngineHandler<Variable> {

    public VariableReasoner(RuleEngine2 engine) {
        super(engine);
    }

    @Override
    public TriState evaluate(ParseResultView p, ConditionExpression what, Variable curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        Literal key = curr.getCache();
        LocalVariableAccess local = what.getLocalVariable();
        Loop loop = curr.getAttribute();
        // A variable of a loop is looked up in the access of that loop.
        if (loop != null) {
            if (local == null) {
                c.getReporter().report(AnalysisMessage.VARIABLE_NODE_REASONER_ERROR_ACCESSING_LVA, key);
            } else {
                LocalVariableAccess outer = local;
                while (outer != null && outer.getDeclaration() != loop) {
                    outer = outer.getLocalVariable();
                }
                if (outer == null) {
                    c.getReporter().report(AnalysisMessage.VARIABLE_NODE_REASONER_ERROR_ACCESSING_LVA_2, key);
                } else {
                    local = outer;
                }
            }
        }
        if (RuleEngine2.isPassthrough(curr, checkNegation, p, c)) {
            Expression resolved = p.findBinding(key, local, c);
            if (resolved instanceof ValueAccess && resolved != what) {
                Value value = ((ValueAccess) resolved).getValue();
                // A boolean value must agree with a defined expectation.
                if (value instanceof BooleanValue) {
                    boolean assigned = value.asBoolean();
                    if (assigned ? b == FALSE_STATE : b == TRUE_STATE) {
                        throw fail("ConditionExpression '" + resolved + "' should be '" + b + "'", curr, p, c);
                    }
                    return TriState.ofBoolean(assigned);
                }
                // Any other value is true when its text is not empty.
                boolean hasText = value.asString().length() > 0;
                if (b == TRUE_STATE && !hasText) {
                    throw fail("Got a SingleValueAssignement for the variable '" + key + "', which should be Assigned, but it has no value.", curr, p, c);
                }
                if (b == FALSE_STATE && hasText) {
                    throw fail("Got a SingleValueAssignement for the variable '" + key + "', which should be Unassigned, but it has a value.", curr, p, c);
                }
                return TriState.ofBoolean(hasText);
            } else if (resolved instanceof MutableAssignment) {
                return NEUTRAL_STATE;
            }
        }
        if (b == NEUTRAL_STATE) {
            return NEUTRAL_STATE;
        }
        // The expectation cannot be checked yet: it is recorded and taken as met.
        ConditionExpression deferred = new ConditionExpression();
        deferred.setLocalVariable(local);
        deferred.setTruthValue(b == TRUE_STATE);
        deferred.setVariable(curr);
        p.addBinding(deferred);
        // Conditions that contain the variable are checked again with their own truth value.
        for (Literal reference : curr.getIndirectReferences()) {
            Expression bound = p.findBinding(reference, local, c);
            if (bound instanceof ConditionExpression) {
                ConditionExpression condition = (ConditionExpression) bound;
                engine.evaluate(p, condition, condition.getVariable(), TriState.ofBoolean(condition.isTruthValue()), c, true);
            }
        }
        return b;
    }
}
