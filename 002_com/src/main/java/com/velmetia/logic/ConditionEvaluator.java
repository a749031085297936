/*
 * Works out a three-valued truth value (TriState) for a condition tree against a parse result.
 * evaluate dispatches on the node kind. Not negates its operand, and Conjunction and Or combine
 * both sides with short-circuiting. A bare Variable is checked through its binding or a convention
 * target. Equality-style binary nodes go to evaluateLeaf when one side is a Variable, or are
 * compared directly when both sides are literals. evaluateLeaf takes the key's bound Value,
 * falling back to a ParseResult found by CallResolver, and compares it with a string, number,
 * enum, null or another variable. Unsupported nodes are reported through the context's
 * ErrorReporter or the default one.
 */
package com.velmetia.logic;

import com.velmetia.obf.match.CallResolver;
import com.velmetia.obf.ast.Template;
import com.velmetia.ast.MoreEqualsOperator;
import com.velmetia.ast.MoreOperator;
import com.velmetia.ast.LessEqualsCondition;
import com.velmetia.ast.Comparison;
import com.velmetia.ast.UnsupportedOperator;
import com.velmetia.ast.Not;
import com.velmetia.ast.NullLiteral;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.Or;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.CallNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.EnumLiteralValue;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.obf.expression.MutableAssignment;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.Value;

import java.util.Iterator;

/**
 * Apart from an instance method with an empty body, the class has only static methods and no
 * fields, so every input comes from the parse result view and the walk context passed in.
 */
public class ConditionEvaluator {

    /**
     * Resolves one comparison of a key variable against subtree. The key's value comes from its
     * binding when RuleEngine2 reports it as passthrough, otherwise from a convention target, and
     * without either the result is UNDEFINED. inverse flips the outcome, so one path serves both
     * equals and not-equals. The last argument is only forwarded to RuleEngine2.isPassthrough for
     * each variable.
     */
    private static TriState evaluateLeaf(ParseResultView pr, Variable key,
            Expressible subtree, boolean inverse, WalkContext ctx, boolean isUnsupportedComparison) {
        SingleVariableAccess varVal = null;
        Value binding = null;

        Template muttest = null;
        ParseResult pr2evaluate = null;

        String literalVal = null;

        // Only a passthrough key has its binding read. A binding that is not a
        // SingleVariableAccess, or one with a null value, leaves binding null and sends the key
        // down the convention path below.
        if (RuleEngine2.isPassthrough(key, isUnsupportedComparison, pr, ctx)) {
            Expression keyBinding = pr.getBindingFor(key, ctx);
            if(keyBinding instanceof SingleVariableAccess) {
                varVal = (SingleVariableAccess) keyBinding;
                binding = varVal.getValue();
            }
        } 
        
        // Past this block exactly one of binding and pr2evaluate is non-null, and the literal
        // branch relies on that when it picks which object does the comparison.
        if (binding == null) {
            if (ctx != null) {
                // A null context gives a null template to CallResolver.
                muttest = ctx.getSettings();
            }
            Component effectiveValue = CallResolver.findConventionTarget(key, muttest, pr,
                    key.getCache(), true, ctx);
            if (effectiveValue instanceof ParseResult) {
                pr2evaluate = (ParseResult) effectiveValue;
            } else {
                return TriState.UNDEFINED;
            }
        }

        // A non-Variable subtree is reduced to a single literal string. Steps (1) to (3) are
        // exclusive by node type, and the null checks keep any value already found.
        if (!(subtree instanceof Variable)) {
            // (1) Try to match string literal values.
            if(subtree instanceof StringValueNode) {
                StringValueNode strNode = (StringValueNode) subtree;
                Iterator iteratorVal = strNode.childIterator();
                TextNode textNode = null;
                // textNode survives the loop only when the string's sole child is a TextNode,
                // because each non-breaking pass resets it to null. A string with two children, or
                // whose only child is not text, therefore gives no literal.
                while (iteratorVal.hasNext()) {
                    TreeNode subtreeNode = (TreeNode) iteratorVal.next();
                    if (subtreeNode instanceof TextNode) {
                        textNode = (TextNode) subtreeNode;
                        if (strNode.getChildCount() == 1) {
                            break;
                        }
                    }
                    textNode = null;
                }
                if (textNode != null) {
                    literalVal = textNode.getLiteral();
                }
            }

            // (2) Try to match number literal values.
            if(subtree instanceof NumberLiteral) {
                NumberLiteral subtreeNumberNode = (NumberLiteral) subtree;
                Number subtreeNumberVal = subtreeNumberNode.getNumber();
                if(subtreeNumberVal != null) {
                    if(literalVal == null) {
                        // Number.toString is used, so an Integer 3 is matched as "3" and a Double
                        // 3.0 as "3.0".
                        literalVal = subtreeNumberVal.toString();
                    }
                }
            }

            // (3) Try to match enum literal values.
            if (subtree instanceof EnumLiteralValue) {
                EnumLiteralValue enumNode = (EnumLiteralValue) subtree;
                if (literalVal == null) {
                    literalVal = enumNode.getEnumLiteral().getLiteral();
                }
            }

            // (4) Try matching the expression value as a literal
            if (literalVal != null) {
                // With no bound value, the ParseResult does the comparison itself and receives
                // inverse. With a bound Value, the comparison result is negated here instead.
                if (binding == null) {
                    return pr2evaluate.evaluate(literalVal.toCharArray(), inverse);
                } else {
                    if (inverse) {
                        return binding.compareString(literalVal).negate();
                    } else {
                        return binding.compareString(literalVal);
                    }
                }
            }

            // Any other node kind, or a string or number that yielded no literal, is reported as
            // unsupported and gives UNDEFINED.
            if (!(subtree instanceof NullLiteral)) {
                (ctx != null ? ctx.getReporter() : ErrorReporter.getDefault()).report(LogMessage.SIMPLE_LOGIC_HANDLER_UNSUPPORTED_EQ_NODE, new Object[] {subtree});
                return TriState.UNDEFINED;
            }
            // A key that resolved only to a convention target counts as equal to null, without
            // consulting pr2evaluate. Thus `x == null` gives TRUE and the inverted form gives
            // FALSE.
            if(binding == null) {
                if(inverse) {
                    return TriState.FALSE;
                } else {
                    return TriState.TRUE;
                }
            }
            // Here the inverse flag is passed, negated, into NullValue.of rather than being
            // applied by negate() on the result as in the other branches.
            return NullValue.of(!inverse).compareValue(binding);
        }

        // Both sides are variables: compare their bound values.
        Variable subtreeVar = (Variable) subtree;
        // Comparing two variables needs the key's own bound value, so a key resolved only through
        // a convention target gives UNDEFINED.
        if (binding == null) {
            return TriState.UNDEFINED;
        }
        // The second variable must also be passthrough and bound to a SingleVariableAccess with a
        // non-null value, or the result is UNDEFINED.
        if (!RuleEngine2.isPassthrough(subtreeVar, isUnsupportedComparison, pr, ctx)) {
            return TriState.UNDEFINED;
        }
        Expression subtreeBinding = pr.getBindingFor(subtreeVar, ctx);
        Value innerValue = null;
        if (subtreeBinding instanceof SingleVariableAccess) {
            innerValue = ((SingleVariableAccess) subtreeBinding).getValue();
        }
        if (innerValue == null) {
            return TriState.UNDEFINED;
        }
        // For example, with both variables bound and inverse set, a TRUE from compareValue is
        // returned as FALSE.
        if (!inverse) {
            return binding.compareValue(innerValue);
        }
        return binding.compareValue(innerValue).negate();
    }

    /**
     * Derives the truth value of an expression from the parse result.
     * @param pr the parse result
     * @param expr the expression (or the variable) in question
     * @param causeScope the scope used to look up the binding of a variable's key
     * @param ctx the walk context, may be null
     * @param inverse passed on to the checks of variables
     * @return UNDEF if no value can be derived, else TRUE/FALSE
     */
    public static TriState evaluate(ParseResultView pr, Expressible expr, LocalVariableAccess causeScope, WalkContext ctx, boolean inverse) {
        // leftExpr and rightExpr are filled by the BinaryExpression check below. They are then
        // read by the Conjunction, Or and comparison branches, so that check has to run before
        // them.
        Expressible trueExpr = null;
        Expressible leftExpr = null;
        Expressible rightExpr = null;
        TriState leftResolveValue = null;
        TriState rightResolveValue = null;

        StringValueNode stringNode = null;
        TextNode textNodeLeft = null;
        TextNode textNodeRight = null;
        BooleanLiteral isStrueLiteral = null;
        boolean isTransparent = false;
        boolean negated = false;
        Variable rightVariable = null;
        Variable leftVariable = null;
        NumberLiteral leftNumber = null;
        NumberLiteral rightNumber = null;
        Value rightTrivialValue = null;

        // Not evaluates its operand with the same arguments and flips the result. UNDEFINED stays
        // UNDEFINED.
        if(expr instanceof Not) {
            Not notExpr = (Not) expr;
            trueExpr = notExpr.getOwner();
            leftResolveValue = evaluate(pr, trueExpr, causeScope, ctx, inverse);
            return leftResolveValue.negate();
        }

        // A bare variable is tried in this order: a marked, directly resolvable one gives
        // UNDEFINED; then a passthrough binding is looked up through causeScope; then a trivial
        // binding is read as a boolean; then a convention target is evaluated. Each step that
        // finds nothing falls through to the next.
        if(expr instanceof Variable) {
            Variable varExpr = (Variable) expr;
            if (isDirectlyResolvable(pr, varExpr)) {
                return TriState.UNDEFINED;
            }
            if (RuleEngine2.isPassthrough(varExpr, inverse, pr, ctx)) {
                Expression keyBinding = pr.findBinding(expr.getCache(), causeScope, ctx);
                if (keyBinding instanceof SingleVariableAccess) {
                    rightTrivialValue = ((SingleVariableAccess) keyBinding).getValue();
                    if (rightTrivialValue != null) {
                        // A passthrough value is true when its string form is non-null and
                        // non-empty. A value whose asString is "" or null gives FALSE.
                        if (rightTrivialValue.asString() != null && !(rightTrivialValue.asString().equals(""))) {
                            return TriState.TRUE;
                        } else {
                            return TriState.FALSE;
                        }
                    }
                }
            }

            // A trivial binding must be a ValueAccess, and its value's asBoolean decides between
            // TRUE and FALSE.
            if (RuleEngine2.isTrivial(varExpr, inverse, pr, ctx)) {
                Expression keyBinding = pr.getBindingFor(varExpr, ctx);
                if (keyBinding instanceof ValueAccess) {
                    ValueAccess valueAccess = (ValueAccess) keyBinding;
                    if (valueAccess.getValue().asBoolean()) {
                        return TriState.TRUE;
                    } else {
                        return TriState.FALSE;
                    }
                }
            }
            Template settings = null;
            if (ctx != null) {
                settings = ctx.getSettings();
            }

            Component effectiveValue = CallResolver.findConventionTarget(varExpr, settings, pr, expr.getCache(), true,
                    ctx);
            if (effectiveValue instanceof ParseResult) {
                ParseResult newConvention = (ParseResult) effectiveValue;
                // The convention target is asked with a null character array and true, in the slot
                // where evaluateLeaf passes its inverse flag.
                return newConvention.evaluate(null, true);
            }
            return TriState.UNDEFINED;
        }

        // An operand pair counts only if both operands are non-null, neither is the node itself
        // and the two differ from each other. Otherwise the node is handled as a plain leaf below.
        if(expr instanceof BinaryExpression) {
            BinaryExpression asBinary = (BinaryExpression) expr;
            leftExpr = asBinary.getLeftOperand();
            if(leftExpr != null && (!leftExpr.equals(expr))) {
                rightExpr = asBinary.getRightOperand();
                if (rightExpr != null && (!rightExpr.equals(expr)) && !rightExpr.equals(leftExpr)) {
                    isTransparent = true;
                }
            }
        }

        // Among leaves, only strings and boolean literals have a value. Any other leaf, including
        // a BinaryExpression whose operands failed the check above, raises a RuntimeException
        // rather than returning UNDEFINED.
        if(!isTransparent) {
            if (expr instanceof StringValueNode) {
                // A string is true if it has a non-empty text node.
                stringNode = (StringValueNode) expr;
                TextNode textNode = null;
                Iterator iteratorVal = stringNode.childIterator();
                // The loop breaks on the first TextNode with a non-empty literal, and every other
                // child resets textNode. So a string whose text is only "", or that has no text
                // children, gives FALSE.
                while (iteratorVal.hasNext()) {
                    TreeNode subtreeNode = (TreeNode) iteratorVal.next();
                    if (subtreeNode instanceof TextNode) {
                        textNode = (TextNode) subtreeNode;
                        if (textNode.getLiteral().length() > 0) {
                            break;
                        }
                    }
                    textNode = null;
                }
                if (textNode != null) {
                    return TriState.TRUE;
                }
                return TriState.FALSE;
            } else if(expr instanceof BooleanLiteral) {
                isStrueLiteral = (BooleanLiteral) expr;
                if(isStrueLiteral.isValue()) {
                    return TriState.TRUE;
                } else {
                    return TriState.FALSE;
                }
            }
            throw new RuntimeException("Unsupported Node '" + expr.getClass() + "'.");
        }

        // Short-circuits like Java's && and ||: a FALSE left side of a Conjunction, or a TRUE left
        // side of an Or, returns without evaluating the right side. Otherwise TriState.combine
        // applies three-valued logic, so TRUE and UNDEFINED gives UNDEFINED.
        if (expr instanceof Conjunction) {
            leftResolveValue = evaluate(pr, leftExpr, causeScope, ctx, inverse);
            if ((leftResolveValue != null) && (leftResolveValue == TriState.FALSE)) {
                return TriState.FALSE;
            }
            rightResolveValue = evaluate(pr, rightExpr, causeScope, ctx, inverse);
            return TriState.combine(TriState.AND_OP, leftResolveValue, rightResolveValue);
        } else if (expr instanceof Or) {
            leftResolveValue = evaluate(pr, leftExpr, causeScope, ctx, inverse);
            if ((leftResolveValue != null) && (leftResolveValue == TriState.TRUE)) {
                return TriState.TRUE;
            }
            rightResolveValue = evaluate(pr, rightExpr, causeScope, ctx, inverse);
            return TriState.combine(TriState.OR_OP, leftResolveValue, rightResolveValue);
        }

        // Every binary node reaching here is a comparison. UnsupportedOperator continues like
        // EqualsOperator but with negated set. MoreOperator is delegated, LessEqualsCondition and
        // MoreEqualsOperator give UNDEFINED, and unknown kinds are reported before giving
        // UNDEFINED.
        if (!(expr instanceof EqualsOperator)) {
            if (expr instanceof UnsupportedOperator) {
                negated = true;
            } else {
                if(expr instanceof MoreOperator) {
                    // MatchResolver.resolve receives both operands unchanged, with no negation
                    // applied.
                    return MatchResolver.resolve(pr, leftExpr, rightExpr, ctx);
                }
                if (expr instanceof LessEqualsCondition) {
                    return TriState.UNDEFINED;
                }
                if (expr instanceof MoreEqualsOperator) {
                    return TriState.UNDEFINED;
                }
                ErrorReporter reporter = null;
                if(ctx != null) {
                    reporter = ctx.getReporter();
                } else {
                    reporter = ErrorReporter.getDefault();
                }
                reporter.report(LogMessage.SIMPLE_LOGIC_HANDLER_UNSUPPORTED_NODE, new Object[] {expr.getClass(),
                        ((TreeNode) expr).findLanguage(), expr.getCache()});
                return TriState.UNDEFINED;
            }
        }

        // A variable on the left is the key, otherwise a variable on the right is. negated becomes
        // evaluateLeaf's inverse parameter, and this method's inverse becomes its last parameter.
        if(leftExpr instanceof Variable) {
            leftVariable = (Variable) leftExpr;
            return evaluateLeaf(pr, leftVariable, rightExpr, negated, ctx, inverse);
        } else if(rightExpr instanceof Variable) {
            rightVariable = (Variable) rightExpr;
            return evaluateLeaf(pr, rightVariable, leftExpr, negated, ctx, inverse);
        }

        // Compare two strings that each consist of a single text node.
        if (leftExpr instanceof StringValueNode && (rightExpr instanceof StringValueNode && !rightExpr.equals(leftExpr))) {

            stringNode = (StringValueNode) leftExpr;
            StringValueNode right = (StringValueNode) rightExpr;
            textNodeRight = null;
            textNodeLeft = null;
            // The labelled break fires only when each string has exactly one child, both children
            // are TextNodes, and they are unequal as nodes. Every other pass resets textNodeLeft,
            // so it is non-null afterward only in that case, with textNodeRight also set. Strings
            // that fail this fall through to the number check and give UNDEFINED.
            Iterator iteratorVal = stringNode.childIterator();
            innerloop:
            while (iteratorVal.hasNext()) {
                TreeNode subtreeNode = (TreeNode) iteratorVal.next();
                if (subtreeNode instanceof TextNode) {
                    textNodeLeft = (TextNode) subtreeNode;
                    Iterator iteratorVal2 = right.childIterator();
                    while (iteratorVal2.hasNext()) {
                        TreeNode rightNode = (TreeNode) iteratorVal2.next();
                        if (rightNode instanceof TextNode) {
                            textNodeRight = (TextNode) rightNode;
                            if (!textNodeRight.equals(textNodeLeft) &&
                                    stringNode.getChildCount() == 1 && right.getChildCount() == 1) {
                                break innerloop;
                            }
                        }
                        textNodeRight = null;
                    }
                }
                textNodeLeft = null;
            }
            // The literals are compared with String.equals, and negated flips the outcome. For
            // example, "a" against "a" gives TRUE for equality and FALSE for the inverted form.
            if (textNodeLeft != null) {
                if(!negated) {
                    if (textNodeLeft.getLiteral().equals(textNodeRight.getLiteral())) {
                        return TriState.TRUE;
                    } else {
                        return TriState.FALSE;
                    }
                } else {
                    if (!textNodeLeft.getLiteral().equals(textNodeRight.getLiteral())) {
                        return TriState.TRUE;
                    } else {
                        return TriState.FALSE;
                    }
                }
            }
        }
        // Two distinct number literals are the last supported pair, and any other mix of operands
        // gives UNDEFINED.
        if (leftExpr instanceof NumberLiteral && (rightExpr instanceof NumberLiteral && !rightExpr.equals(leftExpr))) {

            leftNumber = (NumberLiteral) leftExpr;
            rightNumber = (NumberLiteral) rightExpr;
        } else {
            return TriState.UNDEFINED;
        }

        // Numbers are compared through intValue, so 2.5 and 2.9 both become 2 and compare equal,
        // and longs are truncated to int before comparing.
        if(!negated) {
            if(leftNumber.getNumber().intValue() == rightNumber.getNumber().intValue()) {
                return TriState.TRUE;
            } else {
                return TriState.FALSE;
            }
        } else {
            if(leftNumber.getNumber().intValue() != rightNumber.getNumber().intValue()) {
                return TriState.TRUE;
            } else {
                return TriState.FALSE;
            }
        }
    }

    public void doNothing() {}

    /**
     * True for any Comparison node; no other method in this class calls it.
     */
    public static boolean isMarker(Expressible expr) {
        return expr instanceof Comparison;
    }
    
    /**
     * An unmarked node never counts. A marked node counts when it refers to a temporary variable,
     * or when a MutableAssignment in scope targets something TreeUtils.contains finds in it.
     * evaluate returns UNDEFINED for such a variable without reading its binding.
     */
    public static boolean isDirectlyResolvable(ParseResultView pr, Expressible control) {
        if(!control.isMarked()) {
            return false;
        } else {
            if(containsFlagReference(control)) {
                return true;
            } else {
                return hasMatchingDefinition(pr, control);
            }
        }
    }

    /**
     * Walks the node looking for a temporary Variable. A CallNode is followed into its owner, and
     * a BinaryExpression into both operands under the same operand guard that evaluate uses. Any
     * other node kind gives false.
     */
    private static boolean containsFlagReference(Expressible control) {

        Expressible firstChild = null;
        Expressible secondChild = null;
        Variable asVar = null;

        if(control instanceof Variable) {
            asVar = (Variable) control;
            if(asVar.isTemporary()) {
                return true;
            }
            return false;
        }
        else if(control instanceof CallNode) {
            CallNode asCall = (CallNode) control;
            return containsFlagReference(asCall.getOwner());
        } else if(control instanceof BinaryExpression) {
            BinaryExpression binaryNode = (BinaryExpression) control;
            firstChild = binaryNode.getLeftOperand();
            if(firstChild != null) {
                if(!firstChild.equals(control)) {
                    secondChild = binaryNode.getRightOperand();
                    if(secondChild != null && !secondChild.equals(control) && !secondChild.equals(firstChild)) {
                        if(containsFlagReference(firstChild) || containsFlagReference(secondChild)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Looks for a MutableAssignment whose target satisfies TreeUtils.contains(control, target). A
     * TreeNode is searched up through all its parents, and any other view only at its own
     * level. A null pr gives false.
     */
    public static boolean hasMatchingDefinition(ParseResultView pr, Expressible control) {

        com.velmetia.obf.cfg.TreeNode treeNode = null;
        MutableAssignment assign = null;
        Variable lhs = null;

        // A cfg TreeNode is checked level by level through getParent until it reaches null,
        // returning at the first match.
        if (pr instanceof com.velmetia.obf.cfg.TreeNode) {
            treeNode = (com.velmetia.obf.cfg.TreeNode) pr;
            while(treeNode != null) {
                assign = null;
                Iterator bindings = treeNode.bindingIterator();
                while(bindings.hasNext()) {
                    Binding nextBinding = (Binding) bindings.next();
                    if(nextBinding instanceof MutableAssignment) {
                        assign = (MutableAssignment) nextBinding;
                        lhs = assign.getTarget();
                        if(lhs != null) {
                            if(TreeUtils.contains(control, lhs)) {
                                return true;
                            }
                        }
                    }
                    assign = null;
                }
                treeNode = treeNode.getParent();
            }
        } else if (pr != null) {
            assign = null;
            Iterator bindings = pr.bindingIterator();
            while(bindings.hasNext()) {
                Binding nextBinding = (Binding) bindings.next();
                if(nextBinding instanceof MutableAssignment) {
                    assign = (MutableAssignment) nextBinding;
                    lhs = assign.getTarget();
                    if(lhs != null) {
                        if(TreeUtils.contains(control, lhs)) {
                            break;
                        }
                    }
                }
                assign = null;
            }
            if(assign != null) {
                return true;
            }
        }
        return false;
    }
}
