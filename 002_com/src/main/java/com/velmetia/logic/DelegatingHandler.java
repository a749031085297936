/*
 * Decides, as one link in a chain of rules, whether a boolean condition tied to an assignment's
 * variable can be settled from a value already bound to that variable, and otherwise passes the
 * same arguments to the next rule. A literal is compared directly with the bound value. A marker
 * node gets a fresh condition built from the bound value, which is handed to the reverse
 * evaluators. A contradiction raises MatchException, detailed only for a verbose walk.
 */
package com.velmetia.logic;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.expressions.Literal;
import com.velmetia.adapters.ReversePlugin;

public class DelegatingHandler extends Rule {

    @Override
    public boolean apply(ParseResultView parseResult, Literal stack, Expressible what, ExpressionList p, WalkContext c, boolean checkNegation) throws MatchException {
        BooleanLiteral reverseValue = null;
        Variable var = null;
        Assignment stat = null;
        ConditionExpression newAccess = null;

        // Each chained assignment fills stat and var as it goes, so both are non-null exactly when
        // lastValid stays true; a null p, statement or variable skips straight to the next rule.
        boolean lastValid = true;
        if (p == null) {
            lastValid = false;
        } else if ((stat = p.getStatement()) == null) {
            lastValid = false;
        } else if ((var = stat.getVariable()) == null) {
            lastValid = false;
        }

        // Hidden statements, nodes that are neither a boolean literal nor a marker, and variables
        // RuleEngine2.isTrivial rejects are left to the next rule rather than decided here.
        if (lastValid && !stat.isHidden() && (what instanceof BooleanLiteral || ConditionEvaluator.isMarker(what)) && RuleEngine2.isTrivial(var, checkNegation, parseResult, c)) {
            boolean preservePath = true;
            var theAccessor = parseResult.getBindingFor(var, c);
            if (theAccessor instanceof ValueAccess) {

                boolean b = what instanceof BooleanLiteral;
                if (b) {
                    reverseValue = (BooleanLiteral) what;
                }
                if (b) {
                    // For example, a bound value of true against a literal false throws; equal
                    // values return true without consulting any other rule.
                    if (((ValueAccess) theAccessor).getValue().asBoolean() != reverseValue.isValue()) {
                        if (c.isVerbose()) {
                            throw new MatchException("", var, parseResult);
                        }
                        throw MatchException.INSTANCE;
                    }

                    return true;
                }

                b = true;
                if (what == null) {
                    b = false;
                } else {
                    // For a marker node the bound value becomes the truth value of a new condition
                    // on that node, so the reverse evaluators can check it or record it as a
                    // binding.
                    newAccess = new ConditionExpression();
                    newAccess.setTruthValue(((ValueAccess) theAccessor).getValue().asBoolean());
                    newAccess.setVariable(what);
                }
                if (!ReversePlugin.getInstance().getReverseEvaluators().evaluateSafely(parseResult, newAccess, c, true)) {
                    if (c.isVerbose()) {
                        throw new MatchException("", (TreeNode) what, parseResult);
                    }
                    throw MatchException.INSTANCE;
                }

                return true;
            }
        }

        Rule next = this.getNext();
        boolean nextExists = true;
        if (next == null) {
            nextExists = false;
        } else if (this.equals(next)) {
            nextExists = false;
        }

        if (!nextExists) {
            return false;
        } else {
            // The next rule sees exactly the arguments this one received.
            return next.apply(parseResult, stack, what, p, c, checkNegation);
        }
    }

}
