/*
 * Rejects a search step when the result node of the newest choice cannot coexist with the result
 * node of another choice on the choice stack, and signals this by throwing the shared backtrack
 * exception with a pop count. Each pair of nodes is judged by the nearest non-terminal source of
 * each one. If the deeper source reaches the shallower one through the dependency graph, the macro
 * invocations on that path are used to map rule parameters, compare class handlers and compare
 * bound values. Verdicts reached this way are cached in the search state under the sorted pair of
 * result depths. undo and onConflict read that cache to skip or unskip the nodes that were cached
 * as incompatible.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.InitialAssignment;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.lattice.Value;
import com.velmetia.expressions.Literal;
import com.velmetia.logic.TriState;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Variable;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntByteHashMap;
import gnu.trove.TIntByteIterator;
import gnu.trove.TIntObjectHashMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

/**
 * Search strategy that compares the result node of the latest choice with the
 * result nodes of all other choices on the choice stack and backtracks when
 * two of them cannot coexist.
 * <p/>
 * <p>The outcome of each pairwise check is cached in the search state
 * (127 for compatible, -128 for incompatible), so that incompatible nodes can
 * be skipped or unskipped later.
 */
public final class BacktrackReasoner extends BaseSearchStrategy {
    public BacktrackReasoner(FragmentFinder finder, ErrorReporter rep) {
        super(finder, rep);
    }

    @Override
    public void onFinish(FragmentFinder.SearchState state) throws FragmentFinder.BacktrackException {
        // Only the top of the choice stack is checked, so each finished step is compared once
        // against all earlier choices.
        checkConflicts(state.choiceStack.peek(), state);
    }

    public void checkConflicts(FragmentFinder.Choice choice, FragmentFinder.SearchState state) throws FragmentFinder.BacktrackException {
        int node = choice.node;
        ResultNode[] nodes = state.nodes;
        Stack choiceStack = state.choiceStack;
        ResultNode result = nodes[node];
        // A terminal result node is judged through the nearest non-terminal ancestor in its search
        // context. If there is none, the choice cannot conflict with anything.
        ResultNode source = findNonTerminal(choice, result);
        if (source == null) {
            return; /* nothing to do */

        }
        int size = choiceStack.size();
        for (int i = 0; i < size; i++) {
            FragmentFinder.Choice otherChoice = (FragmentFinder.Choice) choiceStack.get(i);
            int otherNode = otherChoice.node;
            // A choice is never compared with another choice on the same node.
            if (otherNode != node) {
                ResultNode otherResult = nodes[otherNode];
                ResultNode otherSource = findNonTerminal(otherChoice, otherResult);
                if (otherSource == null) {
                    continue; /* nothing to do */

                }
                if (!isCompatible(otherResult, result, otherSource, source, state)) {
                    int popCount;
                    // The pop count is 1 when isBlocked returns true for the other node. Otherwise
                    // it reaches back to the conflicting choice at index i. For example, with size
                    // 5 and i = 1, popCount is 4.
                    if (isBlocked(otherNode, otherSource, node, state)) {
                        popCount = 1;
                    } else {
                        popCount = size - i;
                    }
                    /* called for its side effect of skipping the node when it is blocked */
                    isBlocked(node, source, otherNode, state);
                    // The exception object is shared and reused, so popCount must be set on it
                    // before every throw.
                    failure.popCount = popCount;
                    throw failure;
                }
            }
        }
    }

    /**
     * Checks whether every partition of the other node contains a node that is
     * compatible with our node.  If a partition has no such node, our node is
     * skipped.
     *
     * @param index      source node index
     * @param source     source node
     * @param otherIndex other node index
     * @param cl         search state
     * @return false if some partition of the other node has no compatible node
     */
    private boolean isBlocked(int index, ResultNode source, int otherIndex, FragmentFinder.SearchState cl) {
        // An other index at or beyond nodeCount has no partitions to inspect, so the node is
        // treated as not blocked.
        if (cl.nodeCount <= otherIndex) {
            return true;
        }
        ResultNode target = cl.nodes[index];
        // partitionsByNode lists every partition that contains the other node. Our node needs a
        // compatible alternative in each of these partitions.
        TIntArrayList other = cl.partitionsByNode[otherIndex];
        int l = other.size();
        for (int cj = 0; cj < l; cj++) {
            int p = other.getQuick(cj);
            TIntArrayList children = cl.partitions.get(p).getElements();
            int k = children.size();
            // The label shares a name with the parameter; Java keeps labels and variables in
            // separate namespaces. break cl leaves only this block and moves on to the next
            // partition.
            cl:
            {
                for (int j = 0; j < k; j++) {
                    int child = children.getQuick(j);
                    if (child == otherIndex) {
                        continue;
                    }
                    // conflictsByNode is only consulted when index is below nodeCount, which keeps
                    // the array access in range.
                    if (cl.nodeCount > index && cl.conflictsByNode[index].contains(child)) {
                        continue;
                    }
                    if (cl.isPermanentlySkipped(child)) {
                        continue;
                    }
                    ResultNode candidate = cl.nodes[child];
                    // The candidate serves as its own source here. This call may also cache a
                    // verdict and skip a node as a side effect.
                    if (isCompatible(target, candidate, source, candidate, cl)) {
                        break cl;
                    }
                }
                // This point is reached only when the partition has no usable compatible child, so
                // our node is skipped with the true flag.
                cl.skipNode(index, true);
                return false;
            }
        }
        return true;
    }

    /**
     * Search up the parents for the latest non-terminal, returning null if
     * none is found.
     *
     * @param choice        the choice
     * @param result        the initial search node
     * @return final node, or null
     */
    private ResultNode findNonTerminal(FragmentFinder.Choice choice, ResultNode result) {
        // A non-terminal result is its own source. Otherwise the walk starts at the choice
        // context, not at the result itself.
        if (!result.isTerminal()) {
            return result;
        }
        SearchNode context = choice.context;
        while (context != null) {
            if (!context.getNode().isTerminal()) {
                return context.getNode();
            }
            context = context.getParent();
        }
        return null;
    }

    /**
     * Checks two matches along with their source nodes for compatibility.
     *
     * @param first        first result
     * @param second       second result
     * @param firstSource  source of the first result
     * @param secondSource source of the second result
     * @param state        the search state
     * @return compatibility
     */
    private boolean isCompatible(ResultNode first, ResultNode second, ResultNode firstSource, ResultNode secondSource, FragmentFinder.SearchState state) {
        // Results that share a non-null binding are always compatible. The null check stops two
        // unbound results from counting as a match.
        if (first.getBinding() == second.getBinding() && first.getBinding() != null) {
            return true;
        }
        Template t1 = first.getMapping().getRule();
        Template t2 = second.getMapping().getRule();
        if (t1 == t2) {
            return true;
        }
        // Matching rules, an empty rule on either side, or equal source mapping depths all return
        // true without touching the cache.
        if (t1.isEmpty() || t2.isEmpty()) {
            return true;
        }
        int depth3 = firstSource.getMapping().getDepth();
        int depth4 = secondSource.getMapping().getDepth();
        if (depth3 == depth4) {
            return true;
        }
        ResultNode shallow, deep, shallowResult, deepResult;
        // The sources are ordered by mapping depth, and each result stays paired with its own
        // source. The search later runs from the deep source toward the shallow one.
        if (depth3 < depth4) {
            shallow = firstSource;
            deep = secondSource;
            shallowResult = first;
            deepResult = second;
        } else {
            shallow = secondSource;
            deep = firstSource;
            shallowResult = second;
            deepResult = first;
        }
        int firstDepth = first.getDepth();
        int secondDepth = second.getDepth();
        // The cache key is the sorted pair of result depths, so the order of the arguments does
        // not matter. For example, depths 7 and 3 give el = 3 and eh = 7.
        int el, eh; /* sort */

        if (firstDepth < secondDepth) {
            el = firstDepth;
            eh = secondDepth;
        } else {
            el = secondDepth;
            eh = firstDepth;
        }
        byte cached = lookupState(el, eh, state);
        // lookupState returns 0 when no verdict is cached. 0x7F means compatible, and any other
        // nonzero value, that is -128, means incompatible.
        if (cached != 0) {
            if (cached == 0x7F) {
                return true; /* cached as compatible */

            }
            return false;
        }
        // search the dependency graph for a path from the deeper source to
        // the shallower one, collecting the macro invocations along the way
        Set set = state.dependencies.get(shallow);
        Stack stack = new Stack();
        ResultNode origin = findSource(shallow, deep, set, stack, new HashSet<ResultNode>());
        // When no path exists the pair is treated as compatible. No verdict is stored, so a later
        // call repeats the search.
        if (origin == null) {
            return true; /* no path found */

        }
        LocalVariableAccess localVariable = null;
        Iterator it = origin.getProcessor().bindingIterator();
        while (it.hasNext()) {
            Expression expression = (Expression) it.next();
            if (!(expression instanceof InitialAssignment)) {
                continue;
            }
            InitialAssignment ia = (InitialAssignment) expression;
            // The top of the stack holds the last invocation pushed on the path to origin. The
            // local variable comes from the initial assignment that assigns exactly that
            // invocation.
            if (ia.getAssignment() == stack.get(stack.size() - 1)) {
                localVariable = ia.getLocalVariable();
                break;
            }
        }
        boolean allowed = checkOverrides(shallowResult, deepResult, shallow.getDepth(), deep.getDepth(), localVariable, stack);
        storeState(allowed, el, eh, state);
        if (!allowed) {
            // The incompatible pair is skipped through its higher depth value eh.
            state.skip(eh);
            return false;
        }
        return true;
    }

    public byte lookupState(int el, int eh, FragmentFinder.SearchState state) {
        // Verdicts are stored in one map per lower key el, and each map is keyed by eh.
        TIntByteHashMap cache = state.ancestorCacheByNode.get(el);
        if (cache != null) {
            // A key that is missing from a Trove int-to-byte map yields 0 here, which callers read
            // as unknown.
            return cache.get(eh);
        }
        return 0; /* unknown */

    }

    public void storeState(boolean res, int el, int eh, FragmentFinder.SearchState state) {
        TIntObjectHashMap ancestorCacheByNode = state.ancestorCacheByNode;
        TIntByteHashMap cache = (TIntByteHashMap) ancestorCacheByNode.get(el);
        if (cache == null) {
            cache = new TIntByteHashMap();
            ancestorCacheByNode.put(el, cache);
        }
        // Casting 0x80 to byte gives -128, the value that undo and onConflict test for.
        byte v = res ? (byte) 0x7F : (byte) 0x80;
        cache.put(eh, v);
    }

    /**
     * Returns true if the second result poses no constraint on the first one.
     */
    public boolean checkOverrides(ResultNode first, ResultNode second, int firstDepth, int secondDepth, LocalVariableAccess localVariable, List<MacroInvocation> stack) {
        Template rule = first.getMapping().getRule();
        ListIterator li = rule.parameterIterator();
        l1:
        while (li.hasNext()) {
            // Each parameter with a non-null class handler is traced down through the invocation
            // stack to a parameter position in the outermost invocation.
            Variable parameter = (Variable) li.next();
            FeatureBinding binding = parameter.getKind();
            if (binding == null) {
                continue;
            }
            ClassHandler classHandler = binding.getClassHandler();
            if (classHandler == null) {
                continue;
            }
            int parameterIndex = -1;
            /* search the stack backwards to find where the parameter
            originates from */
            for (int j = stack.size() - 1; j >= 0; j--) {
                MacroInvocation invocation = stack.get(j);
                boolean found = false;
                int position = 0;
                Iterator it1 = invocation.actualParameterIterator();
                while (it1.hasNext()) {
                    Expressible argument = (Expressible) it1.next();
                    if (parameter.getCache() == argument.getCache()) {
                        found = true;
                        parameterIndex = position;
                        break;
                    }
                    position++;
                }
                // If any invocation on the path does not pass this parameter, the parameter places
                // no constraint and the next one is taken.
                if (!found) {
                    continue l1;
                }
                parameter = invocation.getExpansion().getParameter(position);
            }
            // An empty stack leaves parameterIndex at -1, and the parameter is skipped.
            if (parameterIndex == -1) {
                continue;
            }
            Template otherRule = second.getMapping().getRule();
            binding = otherRule.getParameter(parameterIndex).getKind();
            if (binding == null) {
                continue;
            }
            ClassHandler otherClassHandler = binding.getClassHandler();
            if (otherClassHandler == null) {
                continue;
            }
            if (otherClassHandler.equals(classHandler)) {
                continue;
            }
            boolean otherIsSuper = otherClassHandler.isAssignableFrom(classHandler);
            boolean otherIsSub = classHandler.isAssignableFrom(otherClassHandler);
            // Class handlers that are not related by assignability in either direction make the
            // two results incompatible.
            if (!otherIsSub && !otherIsSuper) {
                return false;
            }
            // When the handlers are related, the pair is rejected if the rule of the more general
            // side also has the more specific handler.
            if (otherIsSuper) {
                if (otherRule.hasClassHandler(classHandler)) {
                    return false;
                }
            } else if (otherIsSub) {
                if (rule.hasClassHandler(otherClassHandler)) {
                    return false;
                }
            }
        }
        // This part walks the binding chain of the second result, first through processor parents
        // and then through parent nodes of the mapping. It continues to a parent node only while
        // the mapping has a predecessor.
        TreeNode processor = second.getProcessor();
        ResultNode current = second;
        do {
            for (Iterator iterator = processor.bindingIterator(); iterator.hasNext();) {
                Expression expression = (Expression) iterator.next();
                if (expression.getLocalVariable() != null) {
                    continue;
                }
                // Only plain value accesses that are not bound to a local variable and are not
                // initial assignments are compared.
                if (!(expression instanceof ValueAccess) || expression instanceof InitialAssignment) {
                    continue;
                }
                ValueAccess access = (ValueAccess) expression;
                Value value = access.getValue();
                Expressible variable = access.getVariable();
                // Stack iteration runs from the bottom to the top, so the variable is resolved
                // through each invocation in the order in which they were pushed.
                for (Iterator iterator1 = stack.iterator(); iterator1.hasNext();) {
                    MacroInvocation invocation = (MacroInvocation) iterator1.next();
                    variable = invocation.resolve(variable, false, true);
                }
                Literal key = variable.getCache();
                if (rule.getLiterals().contains(key)) {
                    expression = findBinding(first, key, localVariable);
                    if ((expression instanceof ValueAccess) && !(expression instanceof InitialAssignment)) {
                        ValueAccess match = (ValueAccess) expression;
                        // Only a definite FALSE from compareValue rejects the pair. An unknown
                        // comparison leaves the results compatible.
                        if (match.getValue().compareValue(value) == TriState.FALSE) {
                            if (debugEnabled) {
                                reporter.report(LogMessage.XREASONING_BACKTRACKING, new Object[]{firstDepth, secondDepth, match, access});
                            }
                            return false;
                        }
                    }
                }
            }
            processor = processor.getParent();
            if (processor == null) {
                ParseNode mapping = current.getMapping();
                current = mapping.getParentNode();
                // The do-while ends once a processor chain runs out on a mapping with no
                // predecessor.
                if (mapping.getPredecessorNode() != null) {
                    processor = current.getProcessor();
                }
            }
        } while (processor != null);
        return true;
    }

    private ResultNode findSource(ResultNode target, ResultNode start, Set<ResultNode> set, Stack<MacroInvocation> stack, Set<ResultNode> depth) {
        // The visited set stops cycles in the dependency graph. It is filled before the null
        // check, so a null start is recorded once and then returns null.
        if (!depth.add(start)) {
            return null;
        }
        if (start == null) {
            return null;
        }
        Template targetRule = target.getMapping().getRule();
        Template startRule = start.getMapping().getRule();
        // A node matches when it is the target itself, or when it shares the target's rule and
        // appears in the target's dependency set.
        if (start == target || (targetRule == startRule && set != null && set.contains(start))) {
            return start;
        }
        // The search only moves toward shallower mapping depths and stops once it is no deeper
        // than the target.
        if (target.getMapping().getDepth() >= start.getMapping().getDepth()) {
            return null;
        }
        ParseNode mapping = resolveAnswer(start);
        if (mapping == null) {
            return null;
        }
        ResultNode parent = mapping.getParentNode();
        if (parent != null) {
            // Before recursing, the invocation that leads to the parent is pushed. It is popped
            // again if that branch fails, so on success the stack holds exactly the path taken.
            stack.push(mapping.getIncludedRootNode());
            ResultNode found = findSource(target, parent, set, stack, depth);
            if (found != null) {
                return found;
            }
            if (!stack.isEmpty()) {
                stack.pop();
            }
        }
        // After the mapping's own parent, each child mapping with an included root invocation is
        // tried as a further route through its parent node.
        for (Iterator iterator = mapping.childIterator(); iterator.hasNext();) {
            mapping = (ParseNode) iterator.next();
            MacroInvocation invocation = mapping.getIncludedRootNode();
            if (invocation == null) {
                continue;
            }
            parent = mapping.getParentNode();
            if (parent != null) {
                stack.push(invocation);
                ResultNode found = findSource(target, parent, set, stack, depth);
                if (found != null) {
                    return found;
                }
                if (!stack.isEmpty()) {
                    stack.pop();
                }
            }
        }
        return null;
    }

    /**
     * Recursively searches the parents of the supplied node for a binding to
     * the specified literal.
     *
     * @param k     the node
     * @param key   the literal
     * @param local an optional local variable being assigned in this expression
     *              tree
     * @return a binding, or null
     */
    private Expression findBinding(ResultNode k, Literal key, LocalVariableAccess local) {
        // The processor of the node is searched first. The search climbs to the parent node only
        // when the mapping has a predecessor, the same rule checkOverrides uses.
        Expression binding = k.getProcessor().findBinding(key, local, null);
        if (binding != null) {
            return binding;
        }
        ParseNode mapping = k.getMapping();
        k = mapping.getParentNode();
        if (mapping.getPredecessorNode() != null) {
            binding = findBinding(k, key, local);
            return binding;
        }
        return null;
    }

    /**
     * Skips every node that was cached as incompatible with the node of the
     * given choice.
     *
     * @param choice the choice
     * @param cl     search state
     */
    @Override
    public void undo(FragmentFinder.Choice choice, FragmentFinder.SearchState cl) {
        // The cache is looked up with the choice's node index as the key.
        TIntByteHashMap cache = cl.ancestorCacheByNode.get(choice.node);
        if (cache == null || cache.size() == 0) {
            return;
        }
        TIntByteIterator it = cache.iterator();
        int size = cache.size();
        // The counter advances the iterator exactly once per entry. Only entries cached as -128,
        // meaning incompatible, are skipped.
        while (size-- > 0) {
            it.advance();
            byte v = it.value();
            if (v == -128) {
                cl.skip(it.key());
            }
        }
    }

    @Override
    public void onConflict(int node, FragmentFinder.SearchState cl) {
        // This mirrors undo: nodes cached as incompatible with the given node are unskipped.
        TIntByteHashMap cache = cl.ancestorCacheByNode.get(node);
        if (cache == null || cache.size() == 0) {
            return;
        }
        TIntByteIterator it = cache.iterator();
        int size = cache.size();
        while (size-- > 0) {
            it.advance();
            byte v = it.value();
            if (v == -128) {
                cl.unskip(it.key());
            }
        }
    }

    @Override
    public void prepare(FragmentFinder.SearchState cl) {
        // These entry points are not supported by this strategy. Calling any of them throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void begin(FragmentFinder.SearchState state) throws FragmentFinder.BacktrackException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void verify(FragmentFinder.SearchState state) throws FragmentFinder.BacktrackException {
        throw new UnsupportedOperationException();
    }

    @Override
    public FragmentFinder.Choice advance(FragmentFinder.Choice choice, FragmentFinder.SearchState cl) throws FragmentFinder.BacktrackException {
        throw new UnsupportedOperationException();
    }
}
