/*
 * Decides whether a conditional assignment in an expression list holds, as one rule in a chain of
 * rules. apply uses hasActiveBranch to check that the list has exactly one condition expression,
 * and otherwise hands the call to the next rule. resolveConditional first checks that the
 * assignment is complete. If the assigned variable is passthrough and bound to a single value, it
 * compares that value with the assigned operand, which may be a variable, a text node or a number.
 * On a mismatch it may disable the statement, and it returns the reverse evaluators' verdict.
 * Otherwise only a literal "true" operand, assigned to a trivial variable bound to true, succeeds.
 */
package com.velmetia.logic;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.grammar.component.Component;
import com.velmetia.obf.lattice.Value;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.match.CallResolver;
import com.velmetia.obf.messages.AnalysisMessage;
import com.velmetia.obf.ast.Template;

import java.util.Iterator;

/**
 * Holds no fields of its own, so every decision is made from the arguments and from whatever
 * getNext returns.
 */
public class ConditionalDirective extends Rule {

    /**
     * Throws an unchecked RuntimeException when the context, settings template, assignment,
     * variable, operand or the operand's cached literal is missing. It returns false on every path
     * that cannot reach a verdict.
     */
    public boolean resolveConditional(ParseResultView prv, Literal item, Expressible lit, ExpressionList statement, WalkContext c, boolean sense)
            throws MatchException {

        // Whether the bound value agrees with the assigned operand; it is passed to isSatisfied as
        // the outcome to test against the condition.
        boolean applied = false;

        Template template = null;
        Literal oLiteral = null;
        Expressible eType = null;
        TermWrapper wrapper = null;
        Variable variable = null;
        Value varToSetValue = null;
        Expressible conditionVariable = null;
        ConditionExpression condition = null;
        Variable varToSetExpress = null;
        Value varToSetExpressValue = null;
        ParseResult pr = null;

        // Stays empty unless a ParseResult is found for the operand variable, and only then holds
        // the bound value's characters.
        char[] stringCharForm = new char[0];
        String sVarToSet = null;

        // make sure we have a template, an assignment and an operand that differs from the assigned variable
        boolean valid = c != null && statement != null;
        if (valid) {
            template = c.getSettings();
            if (template == null) {
                valid = false;
            } else {
                Assignment op = statement.getStatement();
                if (op == null) {
                    valid = false;
                } else {
                    variable = op.getVariable();
                    if (variable == null) {
                        valid = false;
                    } else {
                        wrapper = op.getValue();
                        if (wrapper == null) {
                            valid = false;
                        } else {
                            eType = wrapper.getOperand();
                            if (eType == null) {
                                valid = false;
                            } else if (eType.equals(variable)) {
                                valid = false;
                            } else {
                                // The cached literal is required because the fallback path near
                                // the end reads its text without a null check.
                                oLiteral = eType.getCache();
                                if (oLiteral == null) {
                                    valid = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!valid) {
            // The message reads eType's cache again, which is null when that was the failing
            // check.
            throw new RuntimeException("No expression for expressible '" + (eType == null ? null : eType.getCache()) + "'.");
        }

        // If the binding is not a SingleVariableAccess with a value, control falls through to the
        // literal "true" path below rather than returning here.
        if (RuleEngine2.isPassthrough(variable, sense, prv, c)) {
            boolean success = true;
            Expression expr = prv.getBindingFor(variable, c);
            if (!(expr instanceof SingleVariableAccess)) {
                success = false;
            } else {
                varToSetValue = ((SingleVariableAccess) expr).getValue();
                if (varToSetValue == null) {
                    success = false;
                }
            }

            if (success) {
                // Find the first condition expression whose variable has a literal
                if (statement != null) {
                    // condition ends up null when no condition variable has a cached literal, but
                    // conditionVariable still keeps the last one visited. Both are passed on to
                    // isSatisfied.
                    condition = null;
                    Iterator i = statement.conditionExpressionIterator();
                    while (i.hasNext()) {
                        condition = (ConditionExpression) i.next();
                        conditionVariable = condition.getVariable();
                        if (conditionVariable != null && conditionVariable.getCache() != null) {
                            break;
                        }
                        condition = null;
                    }
                }

                // Case: the assigned value is itself a variable
                boolean isVariable = true;
                if (wrapper == null) {
                    isVariable = false;
                } else {
                    Expressible operand = wrapper.getOperand();
                    if (!(operand instanceof Variable)) {
                        isVariable = false;
                    } else {
                        varToSetExpress = (Variable) operand;
                    }
                }
                if (isVariable) {
                    // A variable operand that is not passthrough reaches neither return inside
                    // this block. It then fails both the text and number checks, so the operand is
                    // reported and false is returned.
                    if (RuleEngine2.isPassthrough(varToSetExpress, sense, prv, c)) {
                        boolean resolved = true;
                        Expression other = prv.getBindingFor(varToSetExpress, c);
                        if (!(other instanceof SingleVariableAccess)) {
                            resolved = false;
                        } else {
                            varToSetExpressValue = ((SingleVariableAccess) other).getValue();
                            if (varToSetExpressValue == null) {
                                resolved = false;
                            }
                        }
                        if (resolved) {
                            // Only the string forms are compared, and condition.isTruthValue plays
                            // no part here, unlike in the text and number case below.
                            if (varToSetValue.asString().equals(varToSetExpressValue.asString())) {
                                applied = true;
                            } else if (statement != null) {
                                statement.setEnabled(false);
                                applied = false;
                            }
                            return ReversePlugin.getInstance().getReverseEvaluators().isSatisfied(prv, condition, conditionVariable, applied, c, sense);
                        }

                        // The variable has no single value, try to match the value against its parse result
                        boolean isParseResult = true;
                        // Only a ParseResult target is used; any other component, or null, leads
                        // to the final return false.
                        Component cond = CallResolver.findConventionTarget(varToSetExpress, template, prv, oLiteral, true, c);
                        if (!(cond instanceof ParseResult)) {
                            isParseResult = false;
                        } else {
                            pr = (ParseResult) cond;
                            stringCharForm = varToSetValue.asString().toCharArray();
                        }
                        if (isParseResult) {
                            // Matches the bound value's characters against the parse result. An
                            // UNDEFINED outcome, or no condition found earlier, ends in false.
                            TriState w = pr.evaluate(stringCharForm, false);
                            if (w != TriState.UNDEFINED && condition != null) {
                                boolean matches;
                                // Agreement means the parse outcome equals the condition's truth
                                // value: TRUE with truth value true, or FALSE with false.
                                if (w == TriState.TRUE && condition.isTruthValue() || w == TriState.FALSE && !condition.isTruthValue()) {
                                    matches = true;
                                } else {
                                    matches = false;
                                }
                                return ReversePlugin.getInstance().getReverseEvaluators().isSatisfied(prv, condition, conditionVariable, matches, c, sense);
                            }
                        }
                        return false;
                    }
                }

                // Case: the assigned value is a single text node
                boolean assignmentType = true;
                if (wrapper == null) {
                    assignmentType = false;
                } else {
                    Expressible operand = wrapper.getOperand();
                    if (operand instanceof StringValueNode) {
                        StringValueNode svn = (StringValueNode) operand;
                        TextNode textNode = null;
                        // A text node is kept only when the string node has exactly one child.
                        // With two children, textNode is reset on every pass and ends null, even
                        // if one child is text.
                        Iterator i = svn.childIterator();
                        while (i.hasNext()) {
                            TreeNode node = (TreeNode) i.next();
                            if (node instanceof TextNode) {
                                textNode = (TextNode) node;
                                if (svn.getChildCount() == 1) {
                                    break;
                                }
                            }
                            textNode = null;
                        }
                        if (textNode == null) {
                            assignmentType = false;
                        } else {
                            sVarToSet = textNode.getLiteral();
                        }
                    } else {
                        assignmentType = false;
                    }
                }
                if (!assignmentType) {
                    // Case: the assigned value is a number literal
                    boolean numberType = true;
                    if (wrapper == null) {
                        numberType = false;
                    } else {
                        Expressible operand = wrapper.getOperand();
                        if (!(operand instanceof NumberLiteral)) {
                            numberType = false;
                        } else {
                            // The literal is compared through Number.toString, so a Double 5.0
                            // gives "5.0" and would not equal a bound value of "5".
                            Number n = ((NumberLiteral) operand).getNumber();
                            if (n == null) {
                                numberType = false;
                            } else {
                                sVarToSet = n.toString();
                            }
                        }
                    }
                    if (!numberType) {
                        // wrapper cannot be null here because validation required it, so
                        // getOperand is safe to call twice.
                        c.getReporter().report(AnalysisMessage.SET_DIRECTIVE_WITH_UNDEF_CONDITION_HANDLER,
                                new Object[]{wrapper.getOperand(), wrapper.getOperand().getClass()});
                        return false;
                    }
                }
                // Without a condition expression there is nothing to check the comparison against.
                if (condition == null) {
                    return false;
                }
                // Applied when equality matches the truth value. For example, bound "a" and
                // literal "b" with truth value false gives applied true, while equal strings with
                // truth value false disable the statement.
                if (varToSetValue.asString().equals(sVarToSet) && condition.isTruthValue()
                        || !varToSetValue.asString().equals(sVarToSet) && !condition.isTruthValue()) {
                    applied = true;
                } else if (statement != null) {
                    statement.setEnabled(false);
                    applied = false;
                }
                return ReversePlugin.getInstance().getReverseEvaluators().isSatisfied(prv, condition, conditionVariable, applied, c, sense);
            }
        }

        // Fallback path: only an operand whose cached literal is exactly "true" continues.
        if (!"true".equals(eType.getCache().getLiteral())) {
            return false;
        }

        if (!RuleEngine2.isTrivial(variable, sense, prv, c)) {
            return false;
        }
        Expression expr = prv.getBindingFor(variable, c);
        // The binding must be a ValueAccess whose value reads as boolean true.
        boolean success = expr instanceof ValueAccess && ((ValueAccess) expr).getValue().asBoolean();
        if (!success) {
            return false;
        }

        // Apply every condition expression whose variable has a literal
        if (statement != null) {
            Iterator i = statement.conditionExpressionIterator();
            while (i.hasNext()) {
                ConditionExpression ce = (ConditionExpression) i.next();
                Expressible ceVariable = ce.getVariable();
                if (ceVariable != null && ceVariable.getCache() != null) {
                    // The results of isSatisfied are ignored here, so reaching this point always
                    // returns true.
                    ReversePlugin.getInstance().getReverseEvaluators().isSatisfied(prv, ce, ceVariable, ce.isTruthValue(), c, sense);
                }
            }
        }
        return true;
    }

    @Override
    public boolean apply(ParseResultView prv, Literal item, Expressible lit, ExpressionList expressionList, WalkContext c, boolean sense)
            throws MatchException {
        // The method's own rule is used only when the list has exactly one condition expression.
        if (hasActiveBranch(prv, item, lit, expressionList, c)) {
            return resolveConditional(prv, item, lit, expressionList, c, sense);
        }

        // Attempt to apply the next rule in the chain
        Rule nRule = getNext();
        // Stops at the end of the chain, or when the next rule is this one, so the call does not
        // recurse into itself directly.
        if (nRule == null || equals(nRule)) {
            return false;
        }

        return nRule.apply(prv, item, lit, expressionList, c, sense);
    }

    /**
     * Uses only the expression list; prv, item, lit and c do not affect the result.
     */
    public boolean hasActiveBranch(ParseResultView prv, Literal item, Expressible lit, ExpressionList el, WalkContext c) {
        // True when the list holds exactly one condition expression
        boolean hasActiveBranch = true;
        if (el != null) {
            ConditionExpression ce = null;
            Iterator i = el.conditionExpressionIterator();
            while (i.hasNext()) {
                ce = (ConditionExpression) i.next();
                // The count is taken from the whole list. With a count of two, each element is
                // cleared in turn and the result is false.
                if (el.getConditionExpressionCount() == 1) {
                    break;
                }
                ce = null;
            }

            if (ce == null) {
                hasActiveBranch = false;
            }
        } else {
            hasActiveBranch = false;
        }
        return hasActiveBranch;
    }
}
