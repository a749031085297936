package com.velmetia.obf.inverter;

import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.MethodCall;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.MatchGroup;
import com.velmetia.obf.binding.MutableBinding;
import com.velmetia.obf.binding.Pending;
import com.velmetia.obf.util.Indenter;
import com.velmetia.obf.util.Log;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

import java.util.Iterator;

/**
 * Inverts indent().
 */
public class IndentDirectiveInverter extends DirectiveInverter {

    /**
     * Accepts a directive whose value is a call of indent() on the utility object.
     */
    @Override
    public boolean canInvert(Chain chain, MatchGroup matchGroup) {
        // directive?
        if (matchGroup == null) {
            return false;
        }
        // canInvert checks only the shape of the call; invert repeats these checks and also checks
        // the arguments.
        SetDirective setDirective = matchGroup.getDirective();
        // directive?
        if (setDirective == null) {
            return false;
        }
        ExpressionWrapper expressionWrapper = setDirective.getValue();
        if (expressionWrapper == null) {
            return false;
        }
        Expressible expressible = expressionWrapper.getExpression();
        // methodcall?
        if (!(expressible instanceof MethodCall)) {
            return false;
        }
        MethodCall call = (MethodCall) expressible;
        // The reference comparison comes first, then a null check before equals, so a null name
        // fails the test instead of throwing.
        if (!(call.getName() == "indent"
                || (call.getName() != null && call.getName().equals("indent")))) {
            return false;
        }
        Expressible callerCandidate = call.getCaller();
        if (!(callerCandidate instanceof Variable)) {
            return false;
        }
        Variable caller = (Variable) callerCandidate;
        // The caller must be a variable named utility and must not be the call itself.
        return !(caller.equals(call)) && (caller.getName() == "utility"
            || (caller.getName() != null && caller.getName().equals("utility")));
    }


    /**
     * Inverts a directive of the form variable = utility.indent(literal, source) and stores
     * the unindented value for the source variable.
     */
    @Override
    public boolean invert(Chain chain, MatchGroup matchGroup, WalkContext context) {
        Literal literal = null;
        Log log = Log.getInstance();
        // directive?
        if (matchGroup == null) {
            return reportFailure(log, matchGroup);
        }
        SetDirective setDirective = matchGroup.getDirective();
        // directive?
        if (setDirective == null) {
            return reportFailure(log, matchGroup);
        }
        Variable destination = setDirective.getVariable();
        if (destination == null) {
            return reportFailure(log, matchGroup);
        }
        ExpressionWrapper expressionWrapper = setDirective.getValue();
        if (expressionWrapper == null) {
            return reportFailure(log, matchGroup);
        }
        Expressible expressible = expressionWrapper.getExpression();
        // methodcall?
        if (!(expressible instanceof MethodCall)) {
            return reportFailure(log, matchGroup);
        }
        // Expected shape: destination = utility.indent(literal, source). Argument 0 supplies the
        // literal, argument 1 the variable that receives the result.
        MethodCall call = (MethodCall) expressible;
        if (call.equals(destination)) {
            return reportFailure(log, matchGroup);
        }
        // literal-capable node?
        Expressible first = call.getArgument(0);
        if (!(first instanceof LiteralNode)) {
            return reportFailure(log, matchGroup);
        }
        LiteralNode literalNode = (LiteralNode) first;
        // The first Literal child is used; any later children are ignored.
        Iterator i = literalNode.childIterator();
        while (i.hasNext()) {
            Node test = (Node) i.next();
            if (test instanceof Literal) {
                literal = (Literal) test;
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
        Expressible callerCandidate = call.getCaller();
        if (!(callerCandidate instanceof Variable)) {
            return reportFailure(log, matchGroup);
        }
        Variable caller = (Variable) callerCandidate;
        // Caller, destination, call and source variable must all be distinct objects.
        if (!((!(caller.equals(destination)) && !(caller.equals(call))))) {
            return reportFailure(log, matchGroup);
        }
        Expressible afiStringCandidate = call.getArgument(1);
        if (!(afiStringCandidate instanceof Variable)) {
            return reportFailure(log, matchGroup);
        }
        Variable afiString = (Variable) afiStringCandidate;
        if (!((!(afiString.equals(destination)) && !(afiString.equals(call)))
            && !(caller.equals(afiString)))) {
            return reportFailure(log, matchGroup);
        }
        if (afiString.getKey() == null) {
            return reportFailure(log, matchGroup);
        }
        if (!(caller.getName() == "utility"
                || (caller.getName() != null && caller.getName().equals("utility")))) {
            return reportFailure(log, matchGroup);
        }
        // fetch value
        Value found = null;
        // With no binding for the destination, this fails without a warning. A Pending value is
        // preferred; otherwise the first value of a MutableBinding is used. Anything else warns
        // and fails.
        Binding binding = chain.findBinding(destination, context);
        if (binding == null) {
            return false;
        }
        if (binding instanceof Pending) {
            found = ((Pending) binding).getValue();
        }
        if (found == null) {
            boolean canInvert = true;
            if (binding instanceof MutableBinding) {
                Iterator values = ((MutableBinding) binding).valueIterator();
                if (values.hasNext()) {
                    found = (Value) values.next();
                } else {
                    canInvert = false;
                }
            } else {
                canInvert = false;
            }
            if (!canInvert) {
                log.warn(getClass(), "Unable to invert indent for directive '"
                        + matchGroup
                        + "': SingleValueAssignment with key '"
                        + destination.getKey()
                        + "' required.'");
                return false;
            }
            log.info(getClass(), "Trying to invert indent for directive '"
                    + destination.getKey()
                    + "': Found a MutableAssignment.");
        }
        // Unindents using the literal from argument 0 and the indent setting from the walk
        // options.
        String value = Indenter.unindent(found.getStringValue(), literal.getLiteral(), context.getOptions().getIndent());
        // store the unindented value for the source variable
        if (chain != null && afiString != null) {
            // Binds the source variable to the unindented text in the chain.
            Pending pending = new Pending();
            StringValue stringValue = new StringValue(value);
            pending.setVariable(afiString);
            pending.setValue(stringValue);
            chain.addBinding(pending);
        }
        return true;
    }

    private boolean reportFailure(Log log, MatchGroup matchGroup) {
        log.warn(getClass(), "Unable to invert indent for variable '"
                + matchGroup.getDirective().getVariable().getKey().getLiteral()
                + "' with directive '"
                + matchGroup + "'.");
        return false;
    }
}
