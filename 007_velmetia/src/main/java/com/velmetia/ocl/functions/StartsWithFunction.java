/*
 * Defines a startsWith function on strings taking one string argument, and a rule that fails a
 * match according to whether a string begins with a prefix. initialize reads the prefix from the
 * call's first parameter, either as fixed text or as a variable resolved at each check. adjust
 * applies the same shape test and returns null for other calls. apply gets the string to test from
 * each resolved target or from a string value, and takes a negation flag from a boolean value or a
 * found condition. checkPrefix then throws MatchException when the prefix result differs from that
 * flag.
 */
package com.velmetia.ocl.functions;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.expressions.Literal;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.rules.Transform;

import java.util.List;

public class StartsWithFunction extends RuleDefinition {

    private static final long serialVersionUID = 1L;

    private class StartsWithCheck extends Rule {
        /**
         * Set after the first successful parse; later calls to initialize do nothing, so the first
         * accepted owner fixes the prefix.
         */
        private boolean initialized = false;
        /**
         * Fixed prefix text from a single text literal; null when the prefix comes from a
         * variable.
         */
        private String literal;
        /**
         * Prefix expression resolved again on each check; initialize sets at most one of literal
         * and expr.
         */
        private Variable expr;

        public StartsWithCheck(List<Expressible> targets, Literal parentKey, List<Transform> afterConverters) {
            super(targets, parentKey, afterConverters);
        }

        public StartsWithCheck(Expressible function, Literal parentKey, List<Transform> afterConverters) {
            super(function, parentKey, afterConverters);
            // Parses at construction; the list-based constructor parses on setOwner instead.
            initialize(function);
        }

        /**
         * Accepts only a Method whose first parameter is a Variable or a string of exactly one
         * TextNode. Anything else throws IllegalStateException. getReplacedOperand applies the
         * same rules but returns null instead, so the two must change together.
         */
        private void initialize(Expressible startsWithFunction) {
            if (initialized) {
                return;
            }
            if (!(startsWithFunction instanceof Method)) {
                throw new IllegalStateException();
            }
            final Expressible oper = ((Method) startsWithFunction).getFirstParameter();
            if (oper instanceof Variable) {
                expr = (Variable) oper;
            }
            else if (oper instanceof StringValueNode) {
                StringValueNode literalList = (StringValueNode) oper;
                // For startsWith("ab") the node has one TextNode child, so literal becomes its
                // text; a string node with no children, several children, or a non-text child
                // throws.
                if ((literalList.getChildCount() == 1) && (literalList.getChildAt(0) instanceof TextNode)) {
                    literal = ((TextNode) literalList.getChildAt(0)).getLiteral();
                }
                else {
                    throw new IllegalStateException();
                }
            }
            else {
                throw new IllegalStateException();
            }
            // Reached only after expr or literal has been set.
            initialized = true;
        }

        @Override
        public void apply(Value target, LocalVariableAccess curohierachy, ParseResultView env, WalkContext scope, boolean immediate)
                throws MatchException {
            if (target instanceof BooleanValue) {
                // The boolean value is used directly as the negated flag, and each target that
                // resolves to a string is tested.
                boolean negated = ((BooleanValue) target).asBoolean();
                for (Expressible cmpTarget : getTargets()) {
                    String stringConstant = resolveString(cmpTarget, curohierachy, env, scope, immediate);
                    if (stringConstant != null) {
                        checkPrefix(stringConstant, curohierachy, negated, env, scope, immediate);
                    }
                }
            }
            else if (target instanceof StringValue) {
                // For a string value, the flag comes instead from the condition found for the
                // primary's cache; with none found, nothing is checked.
                ConditionExpression currentCheck = findAttribute(getPrimary().getCache(), curohierachy, env, scope, immediate);
                if (currentCheck == null) {
                    return;
                }
                boolean currentNegated = currentCheck.isTruthValue();

                String stringConstant = ((StringValue) target).asString();
                // The string value goes through resolveValue with the owner, and a null result
                // skips the check.
                String stringValue = resolveValue(stringConstant, getOwner());
                if (stringValue != null) {
                    checkPrefix(stringValue, curohierachy, currentNegated, env, scope, immediate);
                }
            }
        }

        private void checkPrefix(String stringValue, LocalVariableAccess curohierachy, boolean negated, ParseResultView env,
                WalkContext scope, boolean immediate) throws MatchException {
            String startsWithValue;
            // A literal prefix takes precedence over a variable one; with neither set, as before
            // initialize has succeeded, the check does nothing.
            if (literal != null) {
                startsWithValue = literal;
            }
            else if (expr != null) {
                // The variable prefix is resolved in the current scope at each check, and an
                // unresolved prefix skips the check.
                startsWithValue = resolveString(expr, curohierachy, env, scope, immediate);
            }
            else {
                return;
            }
            if (startsWithValue == null) {
                return;
            }
            boolean startsWith = stringValue.startsWith(startsWithValue);
            // With prefix "ab": "abc" with negated false throws, "xbc" with negated true throws,
            // and "abc" with negated true passes.
            if (negated ? !startsWith : startsWith) {
                throw MatchException.INSTANCE;
            }
        }

        @Override
        public Expressible setOwner(Expressible function) {
            Expressible newFunction = super.setOwner(function);
            // Every function is passed to initialize here, so a non-Method throws unless the
            // check is already initialized.
            initialize(function);
            return newFunction;
        }

    }

    public StartsWithFunction() {
        // Declared on the string type with one string-typed parameter, both from the shared type
        // system.
        super(TypeSystemPlugin.getInstance().getTypeSystem().getStringType(), "startsWith", new Object[] { TypeSystemPlugin.getInstance().getTypeSystem().getStringType() });
    }

    @Override
    public Rule createRule(List<Expressible> targets, Literal parentKey, List<Transform> afterConverters) {
        return new StartsWithCheck(targets, parentKey, afterConverters);
    }

    @Override
    public Rule createRule(Expressible function, Literal parentKey, List<Transform> afterConverters) {
        return new StartsWithCheck(function, parentKey, afterConverters);
    }

    @Override
    public Expressible targetOf(Variable ref) {
        // The receiver is the string under test; the argument is read by initialize.
        return ref.getReceiver();
    }

    @Override
    public Expressible adjust(Expressible ref, boolean willBeReplacedByList) {
        // willBeReplacedByList is ignored. For s.startsWith(p) with p a variable, or for
        // s.startsWith("ab"), the call itself comes back; a non-call or any other argument shape
        // gives null.
        if (!(ref instanceof Method)) {
            return null;
        }
        final Expressible oper = ((Method) ref).getFirstParameter();
        if (oper instanceof Variable) {
            // expressions are accepted as they are
        }
        else if (oper instanceof StringValueNode) {
            StringValueNode literalList = (StringValueNode) oper;
            if ((literalList.getChildCount() == 1) && (literalList.getChildAt(0) instanceof TextNode)) {
                // a single string literal is accepted
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
        return ref;
    }

    @Override
    public boolean allowsMultipleTargets() {
        return true;
    }

    @Override
    public boolean allowsSingleTarget() {
        return false;
    }

}
