/*
 * Evaluates boolean conditions over a parse result and records variable values as bindings,
 * checking each new fact against what is already bound. evaluate first tries a value already bound
 * to the node, then fires the node's cited rules with the expected state, then hands off to the
 * reasoner registered for the node's exact class. processStatement binds an assigned value, fires
 * the variable's rules and re-checks conditions bound for variables that refer to it through
 * isSatisfied. The reasoners, the RuleEngine context and the bindings held by ParseResultView are
 * shared across these calls, and a contradiction surfaces as MatchException.
 */
package com.velmetia.logic;

import com.velmetia.features.FeatureHandler;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Method;
import com.velmetia.ast.Not;
import com.velmetia.ast.Or;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.MutableAssignment;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.reasoning.AndReasoner;
import com.velmetia.obf.reasoning.BooleanLiteralReasoner;
import com.velmetia.obf.reasoning.EqualsReasoner;
import com.velmetia.obf.reasoning.NotReasoner;
import com.velmetia.obf.reasoning.OrReasoner;
import com.velmetia.obf.reasoning.StringLiteralReasoner;
import com.velmetia.obf.reasoning.VariableReasoner;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.rules.Resolver;
import com.velmetia.obf.rules.RuleDefinition;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuleEngine2 {

    /**
     * A LinkedHashMap, so iteration follows insertion order.
     */
    private final Map<FeatureHandler, RuleDefinition> featureHandlers = new LinkedHashMap<>();

    /**
     * Filled once in the constructor; lookups use a node's exact runtime class, so a subclass
     * without its own entry finds no reasoner.
     */
    private final Map<Class<? extends TreeNode>, EngineHandler<? extends Expressible>> handlerByType;

    private final List<Resolver> listeners = new ArrayList<>();

    /**
     * Created with this engine and bound to it for the engine's whole life.
     */
    private final RuleEngine context;

    public RuleEngine2() {
        // The context is pointed back at this engine before anything else; setContext afterwards
        // accepts only this same instance.
        this.context = new RuleEngine();
        this.context.setMatcher(this);

        this.handlerByType = new LinkedHashMap<>();
        this.handlerByType.put(EqualsOperator.class, new EqualsReasoner(this));
        this.handlerByType.put(Variable.class, new VariableReasoner(this));
        // Method nodes are also reasoned about by a VariableReasoner, a separate instance from the
        // one for Variable.
        this.handlerByType.put(Method.class, new VariableReasoner(this));
        this.handlerByType.put(Not.class, new NotReasoner(this));
        this.handlerByType.put(Conjunction.class, new AndReasoner(this));
        this.handlerByType.put(Or.class, new OrReasoner(this));
        this.handlerByType.put(StringValueNode.class, new StringLiteralReasoner(this));
        this.handlerByType.put(BooleanLiteral.class, new BooleanLiteralReasoner(this));
    }

    /**
     * Delegate resolution to the appropriate reasoner for the given node,
     * after checking for a value already bound to it. The node's actions are
     * run with the expected state before delegating.
     */
    public TriState evaluate(ParseResultView p, ConditionExpression expected, Expressible curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        // Fast path: use a value already bound for the node.
        TriState resolved = resolveCondition(p, expected, curr, b, c, checkNegation);
        // A non-null result means a bound value already decided the node, so neither its actions
        // nor its reasoner run.
        if (resolved != null) {
            return resolved;
        }

        // Run any registered actions/hints for the node.
        runActions(p, expected, curr, b, c, checkNegation);

        // Delegate to a typed handler if one is registered for this node's class.
        EngineHandler handler = handlerByType.get(curr.getClass());
        // With no reasoner registered for the exact class the node stays undecided.
        if (handler != null) {
            return handler.evaluate(p, expected, curr, b, c, checkNegation);
        }

        // UNDEFINED is the only result isSatisfied reads as failure.
        return TriState.UNDEFINED;
    }

    /**
     * Looks up a value bound to curr. Returns TRUE/FALSE from the bound value,
     * or null when no check applies or no value is bound (meaning the caller
     * should run actions and fall through to a typed handler).
     *
     * @throws MatchException
     *             when the bound value contradicts the expected state
     */
    private TriState resolveCondition(ParseResultView p, ConditionExpression expected, Expressible curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        // Variable nodes never take this fast path; they always go on to runActions and the typed
        // reasoner.
        if (curr instanceof Variable) {
            return null;
        }

        // A lookup is only worth doing when flag K is set, flag J is set under checkNegation, or
        // the walk context is active.
        boolean needsCheck = curr.isFlagK();
        if (checkNegation) {
            needsCheck = needsCheck || curr.isFlagJ();
        }
        needsCheck = needsCheck || c.isActive();
        if (!needsCheck) {
            return null;
        }

        Expression found = p.findBinding(curr.getCache(), expected.getLocalVariable(), c);
        if (!(found instanceof ValueAccess)) {
            return null;
        }
        // A binding whose variable is this very node does not settle it, so the reasoner still
        // runs.
        if (found.getVariable() == curr) {
            return null;
        }

        ValueAccess va = (ValueAccess) found;
        boolean actual = va.getValue().asBoolean();
        // Example: bound true with b FALSE conflicts and throws; bound true with b UNDEFINED does
        // not, and TRUE is returned.
        boolean conflict = actual ? b == TriState.FALSE : b == TriState.TRUE;
        if (conflict) {
            if (c.isVerbose()) {
                throw new MatchException(MessageFormat.format("ConditionExpression ''{0}'' should be ''{1}'' but is ''{2}''.", found, b, va.getValue()), (TreeNode) curr, p);
            }
            throw MatchException.INSTANCE;
        }

        return actual ? TriState.TRUE : TriState.FALSE;
    }

    /**
     * Runs the node's registered actions with the expected state, unless that
     * state is undefined.
     */
    private void runActions(ParseResultView p, ConditionExpression what, Expressible curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        // UNDEFINED gives nothing to assert, so no rule fires; a node with no citations has
        // nothing to fire either.
        if (b != TriState.UNDEFINED && curr.getCitations() != null) {
            // The expected state becomes a BooleanValue so node rules receive the same kind of
            // value as an assignment.
            BooleanValue v = BooleanValue.of(b == TriState.TRUE);
            fireHandlers(p, curr, what.getLocalVariable(), v, c, checkNegation);
        }
    }

    /**
     * Return if a condition was satisfied or not
     *
     * @param curr
     *            a variable to check
     * @param target
     *            a boolean value which the condition should have
     * @param p
     *            instance with known variables
     * @param c
     *            the walk context
     * @return true on success
     * @throws MatchException
     *             if the conditions failed
     */
    public boolean isSatisfied(ParseResultView p, ConditionExpression what, Expressible curr, boolean target, WalkContext c, boolean checkNegation) throws MatchException {
        // A node that is neither a marker nor directly resolvable counts as satisfied without any
        // check.
        if (!isExempt(p, what, curr)) {
            return true;
        }

        // The same bound-value test as resolveCondition, but against a plain boolean target and
        // without the active-context trigger; a mismatch throws before evaluate runs.
        if (!(curr instanceof Variable)) {
            boolean needsCheck = curr.isFlagK();
            if (checkNegation) {
                needsCheck = needsCheck || curr.isFlagJ();
            }
            if (needsCheck) {
                Expression found = p.findBinding(curr.getCache(), what.getLocalVariable(), c);
                if (found instanceof ValueAccess) {
                    boolean actual = ((ValueAccess) found).getValue().asBoolean();
                    if (actual != target) {
                        if (c.isVerbose()) {
                            throw new MatchException("ConditionExpression '" + what + "' should be '" + target + "'", (TreeNode) curr, p);
                        }
                        throw MatchException.INSTANCE;
                    }
                }
            }
        }

        // Any decided state, TRUE or FALSE, counts as success; only UNDEFINED gives false, while
        // contradictions found along the way throw.
        if (evaluate(p, what, curr, target ? TriState.TRUE : TriState.FALSE, c, checkNegation) != TriState.UNDEFINED) {
            return true;
        }
        return false;
    }

    public boolean isExempt(ParseResultView p, ConditionExpression what, Expressible curr) {
        // True for marker nodes and for nodes that cannot be resolved directly; only these go
        // through the checks in isSatisfied.
        return ConditionEvaluator.isMarker(curr) || !ConditionEvaluator.isDirectlyResolvable(p, curr);
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public Map<FeatureHandler, RuleDefinition> getFeatureHandlers() {
        // Returns the map itself, so changes by a caller are seen by this engine.
        return this.featureHandlers;
    }

    public List<Resolver> getListeners() {
        return this.listeners;
    }

    public void processStatement(final ParseResultView p, Variable var, LocalVariableAccess local, Value v, WalkContext c, boolean checkNegation) throws MatchException {
        // Temporary variables skip the shortcut, the rules and the reference re-checks; the value
        // is only recorded as a MutableAssignment.
        if (var.isTemporary()) {
            final MutableAssignment resolved = new MutableAssignment();
            resolved.setLocalVariable(local);
            resolved.addValue(v);
            resolved.setTarget(var);
            p.addBinding(resolved);
            return;
        }

        // A true result means tryShortcut already found the value consistent with, or added it to,
        // an existing binding, so nothing more is bound or re-checked.
        if (!this.tryShortcut(p, var, local, v, c, checkNegation)) {
            final SingleVariableAccess sVar = new SingleVariableAccess();
            sVar.setLocalVariable(local);
            sVar.setValue(v);
            sVar.setTarget(var);
            p.addBinding(sVar);

            // With the new value bound, each condition bound for an indirect reference is checked
            // again, always with checkNegation true; a contradiction leaves processStatement as
            // MatchException.
            for (Literal indirectRef : var.getIndirectReferences()) {
                Expression expr = p.findBinding(indirectRef, local, c);
                if (expr instanceof ConditionExpression) {
                    final ConditionExpression fInstance = (ConditionExpression) expr;
                    this.isSatisfied(p, fInstance, fInstance.getVariable(), fInstance.isTruthValue(), c, true);
                }
            }

            // Direct references are re-checked only when checkNegation is set.
            if (checkNegation) {
                for (Literal listener : var.getDirectReferences()) {
                    Expression expr = p.findBinding(listener, local, c);
                    if (expr instanceof ConditionExpression) {
                        ConditionExpression fInstance = (ConditionExpression) expr;
                        this.isSatisfied(p, fInstance, fInstance.getVariable(), fInstance.isTruthValue(), c, true);
                    }
                }
            }
        }

    }

    private boolean tryShortcut(final ParseResultView p, Variable var, LocalVariableAccess local, Value v, WalkContext c, boolean checkNegation) throws MatchException {
        // Only passthrough variables consult the previous binding; others go straight to firing
        // their rules.
        if (isPassthrough(var, checkNegation, p, c)) {
            Literal key = var.getCache();
            Expression oldValue = p.findBinding(key, local, c);
            if (oldValue != null) {

                if (oldValue instanceof ValueAccess) {
                    Value oldValue0 = ((ValueAccess) oldValue).getValue();
                    // Only a definite FALSE from compareValue is a contradiction; any other result
                    // lets the assignment proceed.
                    if (oldValue0.compareValue(v) == TriState.FALSE) {
                        if (c.isVerbose()) {
                            throw new MatchException(MessageFormat.format("Assignment's old value != new value for ''{0}'' (in ''{1}'')", key, this.getClass().getName()), var, p);
                        }
                        throw MatchException.INSTANCE;
                    }

                    // The old binding is kept (returns true) unless it held null and the new value
                    // is not null, or it held a boolean and the new value is a string; for example
                    // old NullValue with new StringValue falls through, fires the rules and gets a
                    // new binding.
                    if (!(oldValue0 instanceof NullValue) || v instanceof NullValue) {
                        if (!(oldValue0 instanceof BooleanValue) || !(v instanceof StringValue)) {
                            return true;
                        }
                    }
                } else {
                    // Any existing binding that is not a ValueAccess must be a MutableAssignment;
                    // anything else is an IllegalStateException.
                    if (!(oldValue instanceof MutableAssignment)) {
                        throw new IllegalStateException();
                    }

                    // The new value is appended as another MutableAssignment, and the variable's
                    // rules are not fired on this path.
                    final MutableAssignment sVar = new MutableAssignment();
                    sVar.setLocalVariable(local);
                    sVar.addValue(v);
                    sVar.setTarget(var);
                    p.addBinding(sVar);
                    return true;
                }

            }

        }

        // Reached when no shortcut applied; returning false tells processStatement to bind the
        // value as a SingleVariableAccess and re-check references.
        fireHandlers(p, (Expressible) var, local, v, c, checkNegation);
        return false;
    }

    private void fireHandlers(ParseResultView p, Expressible var, LocalVariableAccess local, Value v, WalkContext c, boolean checkNegation) throws MatchException {
        // Rules run in list order, and a MatchException from one stops those after it; a null list
        // fires nothing.
        List<Rule> listeners = var.getCitations();
        if (listeners != null) {
            for (Rule listener : listeners) {
                listener.apply(v, local, p, c, checkNegation);
            }
            return;
        }
    }

    public boolean evaluateSafely(ParseResultView p, ConditionExpression what, WalkContext c, boolean checkNegation) {
        Expressible curr = what.getVariable();
        // Nodes of the ast Expression type and passthrough nodes go through the full isSatisfied
        // check; all others only fire their actions before the condition is bound.
        boolean alreadyBetter = curr instanceof com.velmetia.ast.Expression || isPassthrough(curr, checkNegation, p, c);

        try {
            if (!alreadyBetter) {
                this.runActions(p, what, curr, what.isTruthValue() ? TriState.TRUE : TriState.FALSE, c, checkNegation);
            } else if (this.isSatisfied(p, what, curr, what.isTruthValue(), c, checkNegation)) {
                return true;
            }
        } catch (MatchException p_) {
            return false;
        }

        // Reached after actions ran, or when isSatisfied returned false; either way the condition
        // itself is recorded as a binding.
        p.addBinding(what);
        return true;
    }

    public static boolean isTrivial(Expressible curr, boolean checkNegation, ParseResultView v, WalkContext c) {
        // With no parse result nothing is trivial, while an active walk context makes every node
        // trivial.
        if (v == null) {
            return false;
        }
        if (c != null && c.isActive()) {
            return true;
        }
        if (curr instanceof Variable) {

            final Variable var = (Variable) curr;

            if (var.isFlagK()) {
                return true;
            }

            if (checkNegation && var.isFlagJ()) {
                return true;
            }

            // Since matchesLoop returns true for any loop, every read-only variable counts as
            // trivial here.
            if (var.isReadOnly()) {
                Loop layer = var.getAttribute();
                if (layer == null) {
                    return true;
                }
                if (matchesLoop(layer, v)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean matchesLoop(Loop layer, ParseResultView v) {
        return true;
    }

    /**
     * Accepts every variable isTrivial accepts, plus cyclic variables, nested ones under
     * checkNegation and flagged ones.
     */
    public static boolean isPassthrough(Expressible curr, boolean checkNegation, ParseResultView v, WalkContext c) {
        if (v == null) {
            return false;
        }
        if (c != null && c.isActive()) {
            return true;
        }

        if (curr instanceof Variable) {

            final Variable var = (Variable) curr;

            if (var.isCyclic()) {
                return true;
            }

            if (var.isFlagK()) {
                return true;
            }

            if (checkNegation && (var.isNested() || var.isFlagJ())) {
                return true;
            }

            if (var.isReadOnly() || var.isFlagged()) {
                Loop layer = var.getAttribute();
                if (layer == null) {
                    return true;
                }
                if (matchesLoop(layer, v)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setContext(RuleEngine context) {
        // Only the instance created in the constructor is accepted; any other context throws.
        if (this.context != context) {
            throw new UnsupportedOperationException();
        }
    }

    public RuleEngine getContext() {
        return this.context;
    }

    public static final String REASONER_KEY = "reasoner";

}
