/*
 * Keeps one SearchNode per ResultNode and decides whether a search node is consistent by running
 * four checks in a fixed order, stopping at the first failure. checkExpressions filters each
 * binding of the result's processor tree through checkMember, which also adds global variables
 * with indexed citations to the scope's items and passes loops to addToGroup; checkSubstitutions
 * later applies rules to those items, so the order matters. Conditions are judged by the
 * RuleEngine2 taken from ReversePlugin, where only a MatchException means failure, and value
 * comparisons fail only on TriState.FALSE, so UNKNOWN passes.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.features.FieldHandler;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Loop;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.Variable;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.InitialAssignment;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.expressions.Literal;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

import gnu.trove.TIntHashSet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a {@link SearchNode} for each {@link ResultNode}.
 * Scopes are created lazily via {@link #getOrCreateScope}.
 *
 * <p>
 * {@link #validate} checks expressions, bindings, substitutions and map
 * compatibility for a given scope.
 */
public class ScopeRegistry {

    /**
     * Insertion-ordered map from result node to search node; entries are added only by
     * getOrCreateScope and never removed here.
     */
    private final Map<ResultNode, SearchNode> scopes;
    private final RuleEngine2 checker;
    private FieldHandler fieldHandler;
    private final ErrorReporter context;


    public ScopeRegistry(ErrorReporter context) {
        this.context = context;
        ReversePlugin plugin = ReversePlugin.getInstance();
        this.checker = plugin.getReverseEvaluators();
        this.scopes = new LinkedHashMap<ResultNode, SearchNode>();
    }


    /**
     * Repeated calls with an equal node return the same SearchNode, so per-scope state persists
     * between calls; findScope instead returns null for a node never registered.
     */
    public SearchNode getOrCreateScope(ResultNode node) {
        SearchNode sn = this.scopes.get(node);
        if (sn == null) {
            sn = new SearchNode(this, null, node);
            this.scopes.put(node, sn);
        }
        return sn;
    }

    public SearchNode findScope(ResultNode node) {
        return this.scopes.get(node);
    }


    /**
     * The scope needs a parent SearchNode, because checkExpressions and checkBindings read the
     * parent's state without a null test.
     */
    public boolean validate(SearchNode scope) {
        ResultNode result = scope.getNode();
        WalkContext ctx = WalkContext.create(result.getMapping().getRule(), this.context);
        if (! checkExpressions(scope, ctx)) {
            return false;
        }
        if (! checkBindings(scope, ctx)) {
            return false;
        }
        if (! checkSubstitutions(scope, ctx)) {
            return false;
        }
        if (! checkMapCompatibility(scope)) {
            return false;
        }
        return true;
    }

    /**
     * Fails when a binding on the result's processor tree conflicts with the parent scope. For a
     * global variable, this means its value compares FALSE with the parent's binding of the same
     * name. For a global condition, it means the condition contradicts the parent's value or the
     * rule engine rejects it in this scope's state.
     */
    private boolean checkExpressions(SearchNode scope, WalkContext ctx) {

        ResultNode result = scope.getNode();
        LocalScope parent = scope.getParent().getState();
        LocalScope snap = scope.getState();

        TreeNode tree = result.getProcessor();
        // The processor is used before any null test, so the result must have one.
        do {
            Iterator it = tree.bindingIterator();
            while (it.hasNext()) {
                Expression ex = (Expression)it.next();
                if (! checkMember(scope, ex)) {
                    continue;
                }
                if (ex instanceof SingleVariableAccess) {
                    // checkMember accepts a SingleVariableAccess only when it has no local
                    // variable, so v is null here and the parent lookup is by name alone.
                    LocalVariableAccess v = ex.getLocalVariable();
                    SingleVariableAccess sa = (SingleVariableAccess)ex;
                    Value value = sa.getValue();

                    // validate value versus parent scope
                    Expression prevExpr = parent.findBinding(sa.getName(), v, ctx);
                    if (prevExpr instanceof SingleVariableAccess) {
                        TriState r = ((SingleVariableAccess)prevExpr).getValue().compareValue(value);
                        if (r == TriState.FALSE) {
                            return false;
                        }
                    }
                }
                else if (ex instanceof ConditionExpression) {
                    ConditionExpression cond = (ConditionExpression)ex;
                    LocalVariableAccess lv = cond.getLocalVariable();
                    // checkMember accepts every condition, local or not, so the local ones are
                    // dropped here.
                    if (lv != null) {
                        continue;
                    }
                    Expressible v = cond.getVariable();
                    Literal key = v.getCache();
                    boolean val = cond.isTruthValue();
                    Expression prevExpr = parent.findBinding(key, null, ctx);
                    if (prevExpr instanceof ValueAccess) {
                        TriState r = ((ValueAccess)prevExpr).getValue().compareValue(cond.getValue());
                        if (r == TriState.FALSE) {
                            return false;
                        }
                    }
                    try {
                        // The return value is not used; only a thrown MatchException fails the
                        // check.
                        this.checker.isSatisfied(snap, cond, v, val, ctx, true);
                    }
                    catch(MatchException e) {
                        return false;
                    }
                }

            }
            tree = tree.getParent();
        } while (tree != null);

        return true;
    }

    /**
     * Replays each global condition visible from the parent, meaning the parent's bindings, its
     * tree nodes and all further ancestors via bindingIterator, against this scope's state. For a
     * terminal result, a condition is evaluated only if it mentions a variable reachable in this
     * scope.
     */
    private boolean checkBindings(SearchNode scope, WalkContext ctx) {

        ResultNode result = scope.getNode();
        LocalScope parent = scope.getParent().getState();
        LocalScope snap = scope.getState();

        // evaluate the parent's global conditions against this scope
        Iterator it = parent.bindingIterator();
        while (it.hasNext()) {
            Expression ex = (Expression)it.next();
            LocalVariableAccess l = ex.getLocalVariable();
            if (l != null) {
                continue;
            }
            if (! (ex instanceof ConditionExpression)) {
                continue;
            }
            ConditionExpression cond = (ConditionExpression)ex;
            Expressible v = cond.getVariable();
            boolean val = cond.isTruthValue();

            if (result.isTerminal()) {
                // skip conditions on variables not known in this scope
                if (! isReachable(scope, v)) {
                    continue;
                }
            }

            try {
                this.checker.isSatisfied(snap, cond, v, val, ctx, true);
            }
            catch(MatchException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * A Variable counts if its key is among the result's markers or in this scope's own binding
     * map, with no ancestor levels consulted. A string literal never counts, and any other node
     * counts if any child does. A childless node of another kind is therefore unreachable.
     */
    private boolean isReachable(SearchNode scope, Expressible test) {
        if (test instanceof Variable) {
            Literal var = ((Variable)test).getCache();
            ResultNode result = scope.getNode();
            if (result.getMarkers().contains(var)) {
                return true;
            }
            LocalScope snap = scope.getState();
            Map bindings = snap.getBindings();
            if (bindings != null) {
                if (bindings.containsKey(var)) {
                    return true;
                }
            }
            return false;
        }
        else if (test instanceof StringValueNode) {
            return false;
        }
        Iterator it = test.iterateChildren();
        while (it.hasNext()) {
            Expressible node = (Expressible)it.next();
            if (isReachable(scope, node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs every level that has items with every other level, from this scope up to the root, and
     * applies each item's citations at the other level's rank. Example: with this scope S and its
     * parent P both holding items, S's items are tried at P's rank and P's items at S's rank, and
     * no level is paired with itself. Every rule runs against this scope's state.
     */
    @SuppressWarnings("unchecked")
    private boolean checkSubstitutions(SearchNode scope, WalkContext ctx) {

        LocalScope snap = scope.getState();
        SearchNode test = scope;
        do {

            if (test.hasItems()) {

                // apply the rules of every other scope level to the items of this one
                SearchNode select = scope;
                do {
                    if (select != test) {

                        int rank = select.getNode().getRank();

                        Iterator it = test.getItems().iterator();

                        while (it.hasNext()) {
                            SingleVariableAccess sa = (SingleVariableAccess)it.next();
                            List rules = sa.getVariable().getIndexedCitations(rank);
                            if (rules != null) {
                                Iterator ruleIt = rules.iterator();
                                while (ruleIt.hasNext()) {
                                    Rule rule = (Rule)ruleIt.next();
                                    try {
                                        Value value = sa.getValue();
                                        LocalVariableAccess l = sa.getLocalVariable();
                                        rule.apply(value, l, snap, ctx, false);
                                    }
                                    catch(MatchException e) {
                                        return false;
                                    }
                                }
                            }
                        }

                    }
                    select = select.getParent();
                }
                while (select != null);
            }
            test = test.getParent();
        } while (test != null);

        return true;
    }

    /**
     * For each key in this scope's groups, each ancestor holding the same key must have a
     * compatible PartIdIndex, while ancestors lacking the key are not compared. A scope with
     * groups needs a parent, since the walk starts from it without a null test.
     */
    @SuppressWarnings("unchecked")
    private boolean checkMapCompatibility(SearchNode scope) {

        // check parents for mapping consistency
        Map map = scope.getGroups();
        if (map != null) {
            Set entries = map.entrySet();
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry en= (Map.Entry)it.next();
                Literal key = (Literal)en.getKey();
                PartIdIndex index = (PartIdIndex)en.getValue();

                SearchNode parent = scope.getParent();
                do {
                    // map is reused for each ancestor's groups; the outer loop is unaffected
                    // because it keeps the iterator taken from this scope's entry set.
                    map = parent.getGroups();
                    if (map != null) {
                        PartIdIndex pindex = (PartIdIndex)map.get(key);
                        if (pindex != null) {
                            // now we need to ENSURE that they are compatible
                            if (! this.checkCompatible(index, pindex)) {
                                // mapped elements are NOT compatible
                                return false;
                            }
                        }
                    }
                    parent = parent.getParent();
                }
                while(parent != null);

            }
        }
        return true;
    }

    /**
     * Both directions share one set of tested keys, so the second pass only sees keys that a
     * lacks. Example: a holds x and y and b holds y and z; the first pass tests x and y, the
     * second only z. If either index is strict, values may pair in any order.
     */
    private boolean checkCompatible(PartIdIndex a, PartIdIndex b) {

        boolean hasCast = a.isStrict() || b.isStrict();

        // keep track of what of the index entries we tested
        Set<String> keys = new LinkedHashSet<String>();

        if (! checkEntries(a, b, keys, hasCast)) {
            return false;
        }
        else if (! checkEntries(b, a, keys, hasCast)) {
            return false;
        }

        return true;
    }

    /**
     * Fails when a key of a has a different number of values in b, or values that do not match. It
     * also fails when b lacks the key yet one of b's context literals normalizes to it. Keys
     * already in keys are skipped, and new ones are added.
     */
    @SuppressWarnings("unchecked")
    private boolean checkEntries(PartIdIndex a, PartIdIndex b, Set<String> keys, boolean hasCast) {

        Map<String, List<Value>> master = a.getIndex();
        Iterator it = master.entrySet().iterator();

        label:
        while (it.hasNext()) {
            Map.Entry en = (Map.Entry)it.next();
            String key = (String)en.getKey();

            // if key already tested continue to next
            if (! keys.add(key)) {
                continue;
            }

            List<Value> all = b.getIndex().get(key);
            if (all == null) {
                // master has fields not present in candidate
                Iterator es = b.getContext().literalIterator();
                while (es.hasNext()) {
                    Literal var = (Literal)es.next();
                    if (key.equals(b.normalizeLiteral(var))) {
                        return false;
                    }
                }
                continue label;
            }

            List<Value> myRes = (List<Value>)en.getValue();

            // compare lengths
            if (all.size() != myRes.size()) {
                return false;
            }

            // now we need to match them up against compatible types & values
            if (! matchSignatures(myRes, all, hasCast)) {
                return false;
            }
        }

        return true;
    }

    /**
     * checkEntries calls this only with lists of equal length. With a cast, matching is greedy
     * first fit: each value of a takes the first unused index of b whose comparison is not FALSE,
     * and an index once used is never reconsidered. Example: with a=[p,q] and b=[r,s], if p fails
     * against r but not against s, p takes index 1 and q may only use r.
     */
    private boolean matchSignatures(List<Value> a, List<Value> b, boolean hasCast) {

        if (hasCast) {
            // each element needs its own compatible partner, in any order
            TIntHashSet set = new TIntHashSet(b.size());

            Iterator<Value> it = a.iterator();
            while (it.hasNext()) {
                Value v = it.next();

                // look for a matching value to v
                Value v2 = null;
                for (int i=0; i < b.size(); i++) {
                    Value test = b.get(i);
                    if (set.contains(i)) {
                        continue;
                    }
                    TriState r = v.compareValue(test);
                    if (r != TriState.FALSE) {
                        v2 = test;
                        // remember we found a match for this one
                        set.add(i);
                        break;
                    }
                }
                // no match? deny!
                if (v2 == null) {
                    return false;
                }
            }
        }
        else {
            // we need to match elements directly
            for (int i=0; i < a.size(); i++) {
                Value v1 = a.get(i);
                Value v2 = b.get(i);
                TriState r = v1.compareValue(v2);
                if (r == TriState.FALSE) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Fetched once from the codegen plugin and cached; a null result is fetched again on the next
     * call.
     */
    private FieldHandler getFieldHandler() {
        if (this.fieldHandler == null) {
            this.fieldHandler = CodegenPlugin.getDefault().getGenerationHelper().getElementField();
        }
        return this.fieldHandler;
    }

    /**
     * Returns true only for a ConditionExpression, or for a SingleVariableAccess that is not an
     * InitialAssignment, has no local variable and whose target is not bound through the field
     * handler. A local variable access returns false and is instead passed to addToGroup when its
     * loop has a literal for the variable's key.
     */
    public boolean checkMember(SearchNode scope, Expression ex) {

        if (ex instanceof LocalVariableAccess) {
            LocalVariableAccess v = (LocalVariableAccess)ex;
            Loop loop = v.getDeclaration();
            // register loops that have no owner yet
            if (loop.getGraph().getScope() == null) {
                scope.addToGroup(loop, null);
            }
        }

        if (ex instanceof ConditionExpression) {
            return true;
        }
        else if (ex instanceof SingleVariableAccess && ! (ex instanceof InitialAssignment)) {
            SingleVariableAccess sv = (SingleVariableAccess)ex;
            // variables bound by the field handler are not checked here
            FeatureBinding binding = sv.getTarget().getKind();
            if (binding != null && binding.getFeatureHandler() == getFieldHandler()) {
                return false;
            }
            LocalVariableAccess l = ex.getLocalVariable();
            if (l == null) {
                // treat as global!
                Variable var = sv.getTarget();
                if (var.hasIndexedCitations()) {
                    scope.getItems().add(sv);
                }
                return true;
            }
            else {
                // treat as local!
                Variable var = sv.getTarget();
                Literal key = var.getCache();
                Loop loop = l.getDeclaration();
                if (loop.hasLiteral(key)) {
                    scope.addToGroup(loop, sv);
                }
            }
        }

        return false;
    }
}
