/*
 * Inverts a directive of the form destination = utility.indent(literal, source). Starting from the
 * value already bound to the destination, it strips the indent literal from each line and binds
 * the result to the source variable. As a DirectiveInverter link, process calls canInvert as a
 * shape check and calls invert only when it passes. invert re-checks each condition of canInvert
 * and adds checks on the arguments, logging each failure through reportFailure. The value is
 * looked up in the chain's bindings for the walk context, and the new binding is added to the same
 * chain.
 */
package com.velmetia.obf.inverter;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.constraints.StringStripper;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.MutableAssignment;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;

import java.util.Iterator;

/**
 * Inverts indent().
 */
public class IndentDirectiveInverter extends DirectiveInverter {

    /**
     * Accepts a directive whose value is a call of indent() on the utility object.
     */
    @Override
    public boolean canInvert(com.velmetia.obf.cfg.TreeNode chain, ExpressionList matchGroup) {
        // directive?
        if (matchGroup == null) {
            // A missing match group or statement means there is no directive to invert.
            return false;
        }
        Assignment setDirective = matchGroup.getStatement();
        // directive?
        if (setDirective == null) {
            return false;
        }
        TermWrapper expressionWrapper = setDirective.getValue();
        if (expressionWrapper == null) {
            return false;
        }
        Expressible expressible = expressionWrapper.getOperand();
        // methodcall?
        if (!(expressible instanceof Method)) {
            return false;
        }
        Method call = (Method) expressible;
        // The name must equal "indent"; a null name is rejected.
        if (!(call.getName() == "indent"
                || (call.getName() != null && call.getName().equals("indent")))) {
            return false;
        }
        Expressible callerCandidate = call.getReceiver();
        if (!(callerCandidate instanceof Variable)) {
            return false;
        }
        Variable caller = (Variable) callerCandidate;
        // The receiver must be a Variable named "utility" that is not the call itself; anything
        // else is left to the next inverter.
        return !(caller.equals(call)) && (caller.getName() == "utility"
            || (caller.getName() != null && caller.getName().equals("utility")));
    }


    /**
     * Inverts a directive of the form variable = utility.indent(literal, source) and stores
     * the unindented value for the source variable.
     */
    @Override
    public boolean invert(com.velmetia.obf.cfg.TreeNode chain, ExpressionList matchGroup, WalkContext context) {
        // Set below to the first text node inside argument 0, which is the literal to strip.
        TextNode literal = null;
        LoggerRegistry log = LoggerRegistry.getInstance();
        // directive?
        if (matchGroup == null) {
            // Failed checks here return through reportFailure, which logs a warning and yields
            // false.
            return reportFailure(log, matchGroup);
        }
        Assignment setDirective = matchGroup.getStatement();
        // directive?
        if (setDirective == null) {
            return reportFailure(log, matchGroup);
        }
        Variable destination = setDirective.getVariable();
        if (destination == null) {
            return reportFailure(log, matchGroup);
        }
        TermWrapper expressionWrapper = setDirective.getValue();
        if (expressionWrapper == null) {
            return reportFailure(log, matchGroup);
        }
        Expressible expressible = expressionWrapper.getOperand();
        // methodcall?
        if (!(expressible instanceof Method)) {
            return reportFailure(log, matchGroup);
        }
        Method call = (Method) expressible;
        // The call and the destination must be different nodes.
        if (call.equals(destination)) {
            return reportFailure(log, matchGroup);
        }
        // literal-capable node?
        Expressible first = call.getParameterAt(0);
        if (!(first instanceof StringValueNode)) {
            return reportFailure(log, matchGroup);
        }
        StringValueNode literalNode = (StringValueNode) first;
        // Children are scanned in order and the first text node wins; other node types are
        // skipped, and if there is no text node the directive is rejected.
        Iterator i = literalNode.childIterator();
        while (i.hasNext()) {
            TreeNode test = (TreeNode) i.next();
            if (test instanceof TextNode) {
                literal = (TextNode) test;
                break;
            }
        }
        if (literal == null) {
            return reportFailure(log, matchGroup);
        }
        if (!(call.getName() == "indent"
                || (call.getName() != null && call.getName().equals("indent")))) {
            return reportFailure(log, matchGroup);
        }
        Expressible callerCandidate = call.getReceiver();
        if (!(callerCandidate instanceof Variable)) {
            return reportFailure(log, matchGroup);
        }
        Variable caller = (Variable) callerCandidate;
        if (!((!(caller.equals(destination)) && !(caller.equals(call))))) {
            return reportFailure(log, matchGroup);
        }
        // Argument 1, the variable whose value is rebuilt, must differ from the destination, the
        // call and the receiver.
        Expressible afiStringCandidate = call.getParameterAt(1);
        if (!(afiStringCandidate instanceof Variable)) {
            return reportFailure(log, matchGroup);
        }
        Variable afiString = (Variable) afiStringCandidate;
        if (!((!(afiString.equals(destination)) && !(afiString.equals(call)))
            && !(caller.equals(afiString)))) {
            return reportFailure(log, matchGroup);
        }
        // A source variable without a cache is rejected.
        if (afiString.getCache() == null) {
            return reportFailure(log, matchGroup);
        }
        if (!(caller.getName() == "utility"
                || (caller.getName() != null && caller.getName().equals("utility")))) {
            return reportFailure(log, matchGroup);
        }
        // fetch value
        Value found = null;
        // If the destination has no binding, inversion ends with false and, unlike the checks
        // above, logs nothing.
        Expression binding = chain.getBindingFor(destination, context);
        if (binding == null) {
            return false;
        }
        // A single-value binding supplies its value directly; otherwise a MutableAssignment
        // supplies the first value from its iterator.
        if (binding instanceof SingleVariableAccess) {
            found = ((SingleVariableAccess) binding).getValue();
        }
        if (found == null) {
            boolean canInvert = true;
            if (binding instanceof MutableAssignment) {
                Iterator values = ((MutableAssignment) binding).valueIterator();
                if (values.hasNext()) {
                    found = (Value) values.next();
                } else {
                    canInvert = false;
                }
            } else {
                canInvert = false;
            }
            // Any other binding type, or a MutableAssignment with no values, is logged as a
            // warning and rejected.
            if (!canInvert) {
                log.warn(getClass(), "Unable to invert indent for directive '"
                        + matchGroup
                        + "': SingleValueAssignment with key '"
                        + destination.getCache()
                        + "' required.'");
                return false;
            }
            // Falling back on a MutableAssignment is logged at info level.
            log.info(getClass(), "Trying to invert indent for directive '"
                    + destination.getCache()
                    + "': Found a MutableAssignment.");
        }
        // Strips the literal from argument 0 off each line; for a template that uses fragments
        // (any whitespace) leading whitespace goes too.
        String value = StringStripper.stripPrefixes(found.asString(), literal.getLiteral(), context.getSettings().usesFragments());
        // store the unindented value for the source variable
        if (chain != null && afiString != null) {
            // The stripped text is bound to argument 1 as a SingleVariableAccess holding a
            // StringValue; for example, stripping the literal "  " from the bound value "  a\n  b"
            // yields "a\nb".
            SingleVariableAccess pending = new SingleVariableAccess();
            StringValue stringValue = new StringValue(value);
            pending.setTarget(afiString);
            pending.setValue(stringValue);
            chain.addBinding(pending);
        }
        return true;
    }

    /**
     * Builds the warning from the destination's cache literal, printing null when the match group,
     * statement or variable is missing. It always returns false, so callers can return its result
     * directly.
     */
    private boolean reportFailure(LoggerRegistry log, ExpressionList matchGroup) {
        log.warn(getClass(), "Unable to invert indent for variable '"
                + (matchGroup == null || matchGroup.getStatement() == null
                        || matchGroup.getStatement().getVariable() == null
                        ? null : matchGroup.getStatement().getVariable().getCache().getLiteral())
                + "' with directive '"
                + matchGroup + "'.");
        return false;
    }
}
