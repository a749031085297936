/*
 * Walks each connection group with a tree of ScopeFrames that record, for each nested scope,
 * bindings (variables outside expression wrappers), writes (variables and assignments inside them)
 * and pending conventions. Each variable or assignment is checked against what is visible up the
 * current frame's parent chain. That check sets its required, optional, pinned, constant, import
 * and export flags and links aliases to assignments. Conditionals give each branch its own frame,
 * exchange pending conventions between integer-indexed cases, then fold the branch frames into the
 * enclosing one. Scope nodes fold back in the same way. Variables whose value type has a
 * registered Convention start a propagation.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.codegen.util.FeatureRegistry;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.Assignment;
import com.velmetia.obf.ast.Assignment3;
import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.Condition;
import com.velmetia.obf.ast.Conditional;
import com.velmetia.obf.ast.Constant;
import com.velmetia.obf.ast.EqualsOperator;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.collection.CaseEntry;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.obf.iteration.ChainedIterator;
import com.velmetia.obf.model.ModelRegistry;
import com.velmetia.conventions.parsing.ConventionEntry;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.propagation.Convention;
import com.velmetia.obf.propagation.ConventionResult;
import com.velmetia.obf.propagation.ConventionStep;
import com.velmetia.obf.reference.ReferenceUtils;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.obf.visitor.AbstractVisitor;
import com.velmetia.obf.visitor.Visitable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Tracks the writes, bindings and pending conventions visible in each scope and flags the visited variables and
 * assignments accordingly.
 */
public class ScopedReferenceTracker extends AbstractVisitor<ScopedReferenceTracker.ScopeState> {
    /**
     * Traversal state shared by all visit methods for one group; assignTo saves and restores every
     * field around each group.
     */
    class ScopeState extends VisitContext {
        ScopeFrame rootScope;
        /**
         * The frame that new writes, bindings and pending conventions go to; it moves down into
         * child frames and back up as conditionals and scopes are visited.
         */
        ScopeFrame currentScope;
        /**
         * The Scope node being visited, or null at group level; a variable whose prefix differs
         * from it is marked for import or export.
         */
        Scope currentOwner;
        /**
         * True while inside an ExpressionWrapper. It decides whether a variable counts as a write
         * or a binding, and whether matched entries are marked optional or pinned.
         */
        boolean inArgument;

        ScopeState(ErrorReporter ilog) {
            super(ilog);
        }
    }

    /**
     * One level of nesting. Children exist only while a conditional or scope visit runs; each such
     * visit folds its child frames into the parent and removes them before returning.
     */
    class ScopeFrame {
        final ScopeFrame parent;
        final List<ScopeFrame> children = new ArrayList<>();
        final List<Variable> bindings = new ArrayList<>();
        final List<Expressible> writes = new ArrayList<>();
        final List<PendingConvention> conventions = new ArrayList<>();

        ScopeFrame(ScopeFrame ip) {
            parent = ip;

            if (parent != null) {
                // Registering with the parent on construction is what lets the conditional and
                // scope visits find and merge the frames they create.
                parent.children.add(this);
            }
        }
    }

    /**
     * A convention recorded in a frame, together with the literal key it waits for; a later
     * variable or branch entry that matches the key receives the convention's result.
     */
    class PendingConvention {
        final HandlerKey anchor;
        final Expressible target;
        final Convention convention;
        final List<ConventionStep> conventionChain;

        PendingConvention(HandlerKey anchor, Expressible target, Convention convention, List<ConventionStep> conventionChain) {
            this.anchor = anchor;
            this.target = target;
            this.convention = convention;
            this.conventionChain = conventionChain;
        }
    }

    @Override
    public VisitContext createConvention(ErrorReporter log) {
        return new ScopeState(log);
    }

    @Override
    public void assignTo(ConnectionGroup group, ScopeState cookie) {
        ScopeFrame osc = cookie.rootScope;
        ScopeFrame ocs = cookie.currentScope;
        Scope oc = cookie.currentOwner;
        boolean arg = cookie.inArgument;
        // A fresh root frame per group keeps the entries of one group from being visible in
        // another.
        cookie.rootScope = new ScopeFrame(null);
        cookie.currentScope = cookie.rootScope;
        cookie.currentOwner = null;
        cookie.inArgument = false;
        super.assignTo(group, cookie);
        // Restoring the earlier values lets a nested call return without losing the caller's
        // frames.
        cookie.rootScope = osc;
        cookie.currentScope = ocs;
        cookie.currentOwner = oc;
        cookie.inArgument = arg;
    }

    /**
     * In line with this, variables and assignments whose direct parent is a Body are skipped in
     * their own visit methods.
     */
    @Override
    public void visit(Body body, ScopeState cookie) {
        // Bodies are not entered.
    }

    @Override
    public void visit(Conditional expression, ScopeState ctx) {
        //
        // Every branch gets its own child scope of the enclosing one; at the end the children are merged back
        // into the enclosing scope.
        //
        boolean indexed = expression.isIndexed();
        List<Map.Entry<Integer, ScopeFrame>> caseMap = new ArrayList<>();

        // Each branch condition is visited in the enclosing frame, so its variables are visible to
        // every later branch; only the branch rules get separate frames.
        ScopeFrame osc = ctx.currentScope;
        visit(expression.getBody(), ctx);

        // Counts the child frames created below, one per branch including the default, which the
        // assertion after the loops checks; for example, two alternatives plus a default give 4.
        int branch = 1;
        ctx.currentScope = new ScopeFrame(osc);

        // Only branches whose condition has the form variable == integer constant enter caseMap;
        // the default case never does.
        if (indexed) {
            Integer cv = extractCaseIndex(expression.getBody());
            if (cv != null) {
                caseMap.add(new CaseEntry(cv, ctx.currentScope));
            }
        }

        visit(expression.getRule(), ctx);

        for (Iterator<Assignment3> i = expression.getAlternatives(); i.hasNext();) {
            Assignment3 alternative = i.next();
            ctx.currentScope = osc;
            visit(alternative.getBody(), ctx);

            branch++;
            ctx.currentScope = new ScopeFrame(osc);

            if (indexed) {
                Integer cv = extractCaseIndex(alternative.getBody());
                if (cv != null) {
                    caseMap.add(new CaseEntry(cv, ctx.currentScope));
                }
            }

            visit(alternative.getRule(), ctx);
        }

        Condition adefault = expression.getDefaultCase();
        if (adefault != null) {
            branch++;
            ctx.currentScope = new ScopeFrame(osc);
            visit(adefault.getRule(), ctx);
        }

        if (indexed) {
            for (Iterator<Map.Entry<Integer, ScopeFrame>> ei = caseMap.iterator(); ei.hasNext();) {
                Map.Entry<Integer, ScopeFrame> e = ei.next();
                Integer ck = e.getKey();

                List<PendingConvention> ofc = e.getValue().conventions;
                if (ofc.isEmpty()) {
                    continue;
                }

                // Apply the pending conventions of this case to the matches found in each of the other cases.
                for (Iterator<Map.Entry<Integer, ScopeFrame>> i = caseMap.iterator(); i.hasNext();) {
                    Map.Entry<Integer, ScopeFrame> e2 = i.next();
                    Integer i2 = e2.getKey();
                    if (ck == i2) {
                        continue;
                    }

                    ScopeFrame of = e2.getValue();
                    for (Iterator<PendingConvention> ofci = ofc.iterator(); ofci.hasNext();) {
                        PendingConvention pcv = ofci.next();
                        List<Expressible> matches = new ArrayList<>();

                        // Bindings are matched as non-writes and writes as writes, so each kind
                        // counts only if the convention supports it; the roots of the matches are
                        // collected.
                        collectMatches(pcv, of.bindings.iterator(), false, matches);
                        collectMatches(pcv, of.writes.iterator(), true, matches);

                        if (matches.size() == 0) {
                            continue;
                        }

                        // Example: case 1 holds pending convention P, and case 2's frame has a
                        // binding matching P's anchor. If P's convention supports bindings, its
                        // result over that binding's root is added to P's target at index 2.
                        ConventionResult conventionResult = pcv.convention.apply(matches, pcv.anchor, pcv.conventionChain);
                        pcv.target.addAnnotationAt(conventionResult, i2);
                    }
                }
            }
        }

        // Holds only if osc had no children before this visit, since every frame created here is a
        // child of osc.
        assert osc.children.size() == branch;
        for (Iterator<ScopeFrame> ci = osc.children.iterator(); ci.hasNext();) {
            ScopeFrame osc2 = ci.next();

            //
            // Merge child scope with the parent scope.
            //
            assert osc2.children.size() == 0;

            // Entries are appended in branch order, so after the conditional all branches count as
            // seen by later code in the enclosing frame.
            osc.writes.addAll(osc2.writes);
            osc.bindings.addAll(osc2.bindings);
            osc.conventions.addAll(osc2.conventions);
        }

        // Removing the merged frames keeps child counts right for an enclosing conditional or
        // scope visit.
        osc.children.clear();
        ctx.currentScope = osc;
    }

    /**
     * Adds the root of each expression that matchesConvention accepts to matches and returns that
     * same list; first selects write support rather than binding support.
     */
    private List<Expressible> collectMatches(PendingConvention pcv, Iterator<? extends Expressible> expressionIterator, boolean first, List<Expressible> matches) {
        while (expressionIterator.hasNext()) {
            Expressible expression = expressionIterator.next();
            if (matchesConvention(pcv, expression, first)) {
                matches.add(unwrapToRoot(expression));
            }
        }

        return matches;
    }

    @Override
    public void visit(Scope scope, ScopeState ctx) {
        // The previous owner and frame are restored at the end, so nested scopes unwind correctly.
        Scope os = ctx.currentOwner;
        ScopeFrame osc = ctx.currentScope;

        ScopeFrame frame = new ScopeFrame(osc);
        ctx.currentScope = frame;
        ctx.currentOwner = scope;

        LiteralNode literal = scope.getLiteralNode();
        if (literal != null) {
            // The casts select the visit overload that takes a Node and a Visitable.
            visit((Node) literal, (Visitable) ctx);
        }

        visit((Node) scope.getRule(), (Visitable) ctx);

        // This holds only because conditional and scope visits remove the children they create
        // before returning; earlier branch frames of an enclosing conditional may precede it.
        assert osc.children.size() >= 1;
        assert osc.children.get(osc.children.size() - 1) == frame;
        assert frame.children.size() == 0;

        //
        // Link each variable of this scope whose root lies outside the scope to the matching writes that also lie
        // outside of it.
        //
        for (Iterator<Expressible> wi = iterateSubtreeWrites(frame); wi.hasNext();) {
            Expressible expression = wi.next();
            if (!(expression instanceof Variable && unwrapToRoot(expression).getPrefix() != scope)) {
                continue;
            }

            Variable variable = (Variable) expression;
            // Every pair is compared, so the cost grows with the square of the frame's writes. A
            // match links the variable only when the other root is an Assignment, but marks it
            // required either way.
            for (Iterator<Expressible> wi2 = iterateSubtreeWrites(frame); wi2.hasNext();) {
                Expressible expressible2 = wi2.next();
                if (variable == expressible2 || !(expressible2 instanceof Variable)) {
                    continue;
                }

                Expressible root = unwrapToRoot(expressible2);
                if (root.getPrefix() == scope) {
                    continue;
                }

                if (ReferenceUtils.matches(expressible2, variable, false)) {
                    linkAlias(variable, root);
                    variable.setRequired(true);
                }
            }
        }

        // Folding into the parent makes this scope's entries visible to what follows it in the
        // enclosing frame.
        osc.writes.addAll(frame.writes);
        osc.bindings.addAll(frame.bindings);
        osc.conventions.addAll(frame.conventions);

        //
        // The child scope only lives while the scope node is visited.
        //
        osc.children.remove(frame);
        ctx.currentScope = osc;
        ctx.currentOwner = os;
    }

    @Override
    public void visit(SetDirective directive, ScopeState cookie) {
        // The variable is visited before the value, so it is already recorded when the value's
        // references are checked against visible writes and bindings.
        visit(directive.getVariable(), cookie);
        visit(directive.getValue(), cookie);
    }

    @Override
    public void visit(ExpressionWrapper wrapper, ScopeState ctx) {
        // The previous flag is restored rather than set to false, so a wrapper nested in another
        // keeps the outer one's argument state.
        boolean oa = ctx.inArgument;
        ctx.inArgument = true;
        super.visit(wrapper, ctx);
        ctx.inArgument = oa;
    }

    /**
     * Chains the writes of this frame and then of each ancestor, nearest first. Sibling frames are
     * not walked, so the branches of a conditional stay hidden from each other until merged.
     */
    private final Iterator<Expressible> iterateVisibleWrites(ScopeFrame from) {
        ChainedIterator sci = new ChainedIterator(new Iterator[0]);

        for (ScopeFrame s = from; s != null; s = s.parent) {
            sci.append(s.writes.iterator());
        }

        return sci;
    }

    /**
     * Depth-first over the frame and all its descendants, using an explicit stack.
     */
    private final Iterator<Expressible> iterateSubtreeWrites(ScopeFrame from) {
        ChainedIterator sci = new ChainedIterator(new Iterator[0]);

        Stack<ScopeFrame> stack = new Stack<>();
        stack.add(from);
        while (!stack.isEmpty()) {
            ScopeFrame s = stack.pop();
            sci.append(s.writes.iterator());
            stack.addAll(s.children);
        }

        return sci;
    }

    /**
     * Same nearest-first walk up the parent chain as iterateVisibleWrites, but over bindings.
     */
    private final Iterator<Variable> iterateLocalBindings(ScopeFrame from) {
        ChainedIterator sci = new ChainedIterator(new Iterator[0]);

        for (ScopeFrame s = from; s != null; s = s.parent) {
            sci.append(s.bindings.iterator());
        }

        return sci;
    }

    /**
     * Same nearest-first walk again, over pending conventions.
     */
    private final Iterator<PendingConvention> iterateConventions(ScopeFrame from) {
        ChainedIterator sci = new ChainedIterator(new Iterator[0]);

        for (ScopeFrame s = from; s != null; s = s.parent) {
            sci.append(s.conventions.iterator());
        }

        return sci;
    }

    @Override
    public void visit(Variable variable, ScopeState state) {
        // Direct children of a Body are not tracked.
        if (variable.getParent() instanceof Body) {
            return;
        }

        // Literal keys are compared by identity below, so "same key" means the same HandlerKey
        // object.
        final HandlerKey literal = variable.getLiteral3();
        for (Iterator<Expressible> i = iterateVisibleWrites(state.currentScope); i.hasNext();) {
            Expressible write = i.next();

            // A visible write that this variable matches makes it required, and an Assignment root
            // is recorded as an alias.
            if (ReferenceUtils.matches(write, variable, false)) {
                linkToRoot(variable, write);
                variable.setRequired(true);
            }

            if (literal != write.getLiteral3() || !(write instanceof Variable)) {
                continue;
            }

            Variable other = (Variable) write;
            // An earlier write that is a Variable with the same key is marked optional when this
            // variable is inside a wrapper, and pinned otherwise.
            if (state.inArgument) {
                other.setOptional(true);
            }
            else {
                other.setPinned(true);
            }
        }

        for (Iterator<Variable> i = iterateLocalBindings(state.currentScope); i.hasNext();) {
            Variable other = i.next();

            if (literal == other.getLiteral3()) {
                // An earlier binding with the same key makes this variable constant.
                variable.setConstant(true);

                if (state.inArgument) {
                    other.setOptional(true);
                }
                else {
                    other.setPinned(true);
                }
            }
        }

        // Recorded only after the lookups above, so a variable never matches itself there.
        if (state.inArgument) {
            state.currentScope.writes.add(variable);
        }
        else {
            state.currentScope.bindings.add(variable);
        }

        // For example, a variable whose prefix is an outer Scope is marked for export when met
        // inside a wrapper, and for import otherwise.
        if (variable.getPrefix() != state.currentOwner) {
            if (state.inArgument) {
                variable.setExportFlag(true);
            }
            else {
                variable.setImportFlag(true);
            }
        }

        // Conventions waiting in enclosing frames are applied before this variable adds its own,
        // so its own pending entry is never applied to itself here.
        applyEnclosingConventions(variable, state);
        applyConventionChain(variable, state);
    }

    private void applyEnclosingConventions(Variable variable, ScopeState state) {
        boolean isWrite = state.inArgument;
        Iterator<PendingConvention> ei = iterateConventions(state.currentScope);

        while (ei.hasNext()) {
            PendingConvention pcv = ei.next();
            if (!matchesConvention(pcv, variable, isWrite)) {
                continue;
            }

            // Unlike propagation, the result is computed for the pending target and annotated on
            // the root of the matching variable.
            ConventionResult conventionResult = pcv.convention.apply(pcv.target, pcv.anchor, pcv.conventionChain);
            Expressible target = unwrapToRoot(variable);
            target.addAnnotation(conventionResult);
        }
    }

    /**
     * matchesConvention: If the variable represented by <b>expressible</b> is compatible with the convention pcv.
     */
    private boolean matchesConvention(PendingConvention pcv, Expressible expressible, boolean first) {
        Convention convention = pcv.convention;
        // first chooses write support, otherwise binding support; without that support nothing
        // matches.
        if (!(first ? convention.supportsWrites() : convention.supportsBindings())) {
            return false;
        }

        return ReferenceUtils.matches(expressible, pcv.anchor, true);
    }

    private void applyConventionChain(Variable variable, ScopeState state) {
        // The value type's feature handler picks the Convention from the registry's convention
        // map; a variable without one starts nothing.
        Convention convention = getConventionFor(variable);
        if (convention == null) {
            return;
        }

        Expressible target = convention.selectTarget(variable, state.inArgument);
        if (target == null) {
            return;
        }

        Expressible anchor = convention.findAnchor(variable);
        if (anchor == null) {
            return;
        }

        // Propagation starts with an empty step chain and leaves this variable out of its own
        // matches.
        propagateConvention(target, anchor, convention, new ArrayList<ConventionStep>(), variable, state);
    }

    private Convention getConventionFor(Expressible expressible) {
        if (!(expressible instanceof Variable)) {
            return null;
        }

        ConventionEntry ste = ((Variable) expressible).getValueType();
        if (ste == null) {
            return null;
        }

        FeatureHandler handler = ste.getFeatureHandler();
        // Null when no convention is registered for the handler.
        return (Convention) ReversePlugin.getInstance().getEvaluatorRegistry().getConventionMap().get(handler);
    }

    private void propagateConvention(Expressible target, Expressible anchor, Convention rootConvention, List<ConventionStep> conventionChain, Variable startAt, ScopeState state) {
        // If the anchor itself has a convention with a step and an anchor of its own, propagation
        // first goes one level further with that step added. The chain is reversed at each level,
        // so steps s1, s2, s3 build [s1], then [s2, s1], then [s3, s1, s2].
        Convention convention = getConventionFor(anchor);
        if (convention != null) {
            ConventionStep step = convention.getStep();
            if (step != null) {
                Expressible anchor2 = convention.findAnchor((Variable) anchor);
                if (anchor2 != null) {
                    List<ConventionStep> stepInputs = new ArrayList<>(conventionChain);
                    stepInputs.add(step);

                    Collections.reverse(stepInputs);

                    propagateConvention(target, anchor2, rootConvention, stepInputs, startAt, state);
                }
            }
        }

        // Collect the matching visible writes and bindings to apply immediately.
        List<Expressible> matches = new ArrayList<>();

        // Writes are searched only if the root convention supports writes, and bindings only if it
        // supports bindings.
        if (rootConvention.supportsWrites()) {
            for (Iterator<Expressible> i = iterateVisibleWrites(state.currentScope); i.hasNext();) {
                Expressible write = i.next();
                if (write == startAt) {
                    continue;
                }

                if (!ReferenceUtils.matches(write, anchor, true)) {
                    continue;
                }

                matches.add(unwrapToRoot(write));
            }
        }
        if (rootConvention.supportsBindings()) {
            for (Iterator<Variable> i = iterateLocalBindings(state.currentScope); i.hasNext();) {
                Variable write = i.next();

                if (write == startAt) {
                    continue;
                }

                if (!ReferenceUtils.matches(write, anchor, true)) {
                    continue;
                }

                matches.add(unwrapToRoot(write));
            }
        }

        HandlerKey rootLiteral = anchor.getLiteral3();
        // The result over all matches is annotated on the target at once.
        if (matches.size() > 0) {
            ConventionResult conventionResult = rootConvention.apply(matches, rootLiteral, conventionChain);
            target.addAnnotation(conventionResult);
        }

        // A pending entry is left even when nothing matched, so variables and case branches met
        // later can still receive the convention; each level of the recursion leaves its own.
        PendingConvention pcv = new PendingConvention(rootLiteral, target, rootConvention, conventionChain);
        state.currentScope.conventions.add(pcv);
    }

    @Override
    public void visit(Assignment assignment, ScopeState state) {
        // Children are visited first, so their entries are already recorded when the checks below
        // run.
        super.visit(assignment, state);

        if (assignment.getParent() instanceof Body) {
            return;
        }

        // Assignments must sit inside an ExpressionWrapper; outside one, this throws.
        if (!state.inArgument) {
            throw new IllegalStateException();
        }

        for (Iterator<Expressible> i = iterateVisibleWrites(state.currentScope); i.hasNext();) {
            Expressible write = i.next();

            if (ReferenceUtils.isRelated((Node) write, assignment)) {
                continue;
            }

            // The two matches calls use opposite argument orders. The first marks the write
            // optional and, for a Variable, adds the assignment's literal key as its first
            // literal; the second makes the assignment required.
            if (ReferenceUtils.matches(assignment, write, false)) {
                write.setOptional(true);

                if (write instanceof Variable) {
                    Variable wv = (Variable) write;
                    wv.addFirstLiteral(assignment.getLiteral3());
                }
            }

            if (!assignment.isRequired() && ReferenceUtils.matches(write, assignment, false)) {
                assignment.setRequired(true);
            }
        }

        for (Iterator<Variable> i = iterateLocalBindings(state.currentScope); i.hasNext();) {
            Variable variable = i.next();
            if (ReferenceUtils.isRelated(variable, assignment)) {
                continue;
            }

            // A matching earlier binding becomes optional.
            if (ReferenceUtils.matches(assignment, variable, false)) {
                variable.setOptional(true);
            }
        }

        // Recorded last, so the assignment is never compared with itself.
        state.currentScope.writes.add(assignment);
    }

    private void linkToRoot(Variable variable, Expressible expressible) {
        linkAlias(variable, unwrapToRoot(expressible));
    }

    /**
     * Only an Assignment root is recorded, as the variable's second literal key; other roots leave
     * the variable unchanged.
     */
    private void linkAlias(Variable variable, Expressible expressible) {
        if (expressible instanceof Assignment) {
            variable.addSecondLiteral(expressible.getLiteral3());
        }
    }

    /**
     * Walks up the parents as long as they are expressibles and returns the topmost one.
     */
    private Expressible unwrapToRoot(Expressible expressible) {
        Node expr = (Node) expressible;

        // For a chain of variable, then operator, then assignment, then a non-expressible parent,
        // the assignment is returned; an expressible whose parent is not Expressible is returned
        // itself.
        for (;;) {
            Node parent = expr.getParent();

            if (!(parent instanceof Expressible)) {
                return (Expressible) expr;
            }

            expr = parent;
        }
    }

    /**
     * Returns the integer compared against in a condition of the form <i>variable == constant</i>, or null.
     */
    public static Integer extractCaseIndex(ExpressionWrapper ew) {
        Expressible expr = ew.getExpression();
        // Only the order variable == constant is recognised; a constant on the left gives null.
        if (!(expr instanceof EqualsOperator)) {
            return null;
        }

        EqualsOperator equals = (EqualsOperator) expr;
        Expressible left = equals.getLeft();
        Expressible right = equals.getRight();
        if (!(left instanceof Variable && right instanceof Constant)) {
            return null;
        }

        Variable lv = (Variable) left;

        ConventionEntry ste = lv.getValueType();
        if (ste == null) {
            return null;
        }

        FeatureRegistry registry = ModelRegistry.getInstance().getFeatureRegistry();
        FeatureHandler handler = ste.getFeatureHandler();
        // The value type's handler must be the registry's integer handler object itself.
        if (handler != registry.getIntegerHandler()) {
            return null;
        }

        Constant constant = (Constant) right;
        // The constant's value is narrowed with intValue.
        return constant.getValue().intValue();
    }
}
