package com.velmetia.fragment;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.binding.Assumption;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.Link;
import com.velmetia.obf.binding.Literal;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.conventions.parsing.ConventionEntry;
import com.velmetia.obf.edge.Connection;
import com.velmetia.fragment.FragmentFinder.SearchState;
import com.velmetia.fragment.FragmentFinder.SearchStep;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.scope.Fragment;
import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.values.Value;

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
 * Strategy that checks the current candidate against the other candidates on the
 * search stack and caches the compatibility of each node pair.
 *
 * <p>Pairs found incompatible are marked so that the lower node is blocked while
 * the higher node is on the stack, and unblocked when it is completed.
 */
public final class ConflictAnalyzer extends StrategyBase {

    public ConflictAnalyzer(FragmentFinder finder, ErrorReporter options) {
        super(finder, options);
    }

    @Override
    public void onStart(SearchState state) throws FragmentFinder.BacktrackException {
        // Only the step on top of the stack is checked against the others.
        learnConflict(state.stack.peek(), state);
    }

    /**
     * Compares the given step against every other step on the search stack. On the
     * first incompatible pair, the backtrack depth is set on the shared failure and
     * it is thrown.
     *
     * @param node  the step to check
     * @param state search state
     * @throws FragmentFinder.BacktrackException if an incompatible pair is found
     */
    public void learnConflict(SearchStep node, SearchState state)
            throws FragmentFinder.BacktrackException {

        int factIndex = node.nodeIndex;

        ResultNode[] elements = state.elements;
        Stack<SearchStep> chain = state.stack;
        ResultNode farthestNode = elements[factIndex];

        ResultNode searchKey = resolveOrigin(node, farthestNode);
        if(searchKey == null) {
            // Only terminal nodes in the chain.
            return;
        }

        int size = chain.size();
        for(int i = 0; i < size; i++) {
            SearchStep step = chain.get(i);
            int stepIndex = step.nodeIndex;
            // The checked node's own step is skipped.
            if(stepIndex == factIndex) {
                continue;
            }

            ResultNode stepNode = elements[stepIndex];
            ResultNode stepKey = resolveOrigin(step, stepNode);
            if(stepKey != null && !isCompatible(stepNode, farthestNode, stepKey, searchKey, state)) {
                int depth;
                // Besides returning the result, this call may mark the stack step as skipped.
                if(!hasSafeAlternative(stepIndex, stepKey, factIndex, state)) {
                    // Undo every step from i to the top of the stack so the conflicting step is
                    // retried. With size 5 and i 1, depth is 4. When that step still has a
                    // compatible alternative in each of its partitions, only the current step is
                    // undone.
                    depth = size - i;
                } else {
                    depth = 1;
                }
                // The result is ignored. The call is made for its side effect of marking the
                // current node skipped when one of its partitions has no compatible alternative
                // left.
                hasSafeAlternative(factIndex, searchKey, stepIndex, state);
                failure.backtrackDepth = depth;
                throw failure;
            }
        }
    }

    /**
     * Checks that, in every partition of the current node, some other member is still
     * available and compatible with the first node. If a partition has no such member,
     * the first node is marked skipped.
     *
     * @return <code>false</code> if some partition has no compatible alternative
     */
    private boolean hasSafeAlternative(int firstIdx, ResultNode farthest, int currentIdx,
                                       SearchState state) {
        // Only indexes below nodeCount have partition lists; any other index is treated as having
        // an alternative.
        if(state.nodeCount <= currentIdx) {
            return true;
        }

        ResultNode current = state.elements[firstIdx];
        TIntArrayList otherPartitions = state.partitionsByElement[currentIdx];

        for(int p = 0, np = otherPartitions.size(); p < np; p++) {
            int otherPartIdx = otherPartitions.getQuick(p);
            TIntArrayList members = state.partitions.get(otherPartIdx).getMembers();
            boolean found = false;
            for(int m = 0, nm = members.size(); m < nm; m++) {
                int nodeIdx = members.getQuick(m);
                if(nodeIdx == currentIdx) {
                    continue;
                }
                // Neighbors exist only for indexes below nodeCount. A neighbor of the first node
                // does not count as an alternative.
                if(state.nodeCount > firstIdx && state.neighbors[firstIdx].contains(nodeIdx)) {
                    continue;
                }
                if(state.isPermanentlySkipped(nodeIdx)) {
                    continue;
                }
                ResultNode alternative = state.elements[nodeIdx];
                // The alternative serves as its own key. This call may set marks and block nodes
                // as a side effect.
                if(isCompatible(current, alternative, farthest, alternative, state)) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                // The first partition without an alternative ends the check; later partitions are
                // not examined.
                state.markSkip(firstIdx, true);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the node itself if it is not terminal, otherwise the key of the nearest
     * non-terminal candidate in the step's candidate chain.
     *
     * @param node     the step whose candidate chain is walked
     * @param farthest the node of the step
     * @return the first non-terminal node, or <code>null</code> if there is none
     */
    private ResultNode resolveOrigin(SearchStep node, ResultNode farthest) {
        if(!farthest.isTerminal()) {
            return farthest;
        } else {
            SearchNode ci = node.candidate;

            while(ci != null) {
                farthest = ci.getKey();
                if(!farthest.isTerminal()) {
                    break;
                }
                ci = ci.getParent();
            }

            // The chain ran out without a non-terminal key, so the last terminal key read is
            // discarded.
            if(ci == null) {
                farthest = null;
            }

            return farthest;
        }
    }

    /**
     * Checks whether two nodes are compatible. Nodes with the same rule or the same
     * group, and nodes where either group is open, are always compatible. Otherwise
     * the outcome is looked up in, or stored into, the pair marks.
     *
     * @param first     first node
     * @param second    second node
     * @param firstKey  resolved key of the first node
     * @param secondKey resolved key of the second node
     * @param state     search state
     * @return <code>false</code> if the nodes are incompatible
     */
    private boolean isCompatible(ResultNode first, ResultNode second, ResultNode firstKey, ResultNode secondKey,
                                 SearchState state) {

        // The rule must be non-null, so two nodes without a rule are not accepted here.
        if(first.getRule() == second.getRule() && first.getRule() != null) {
            return true;
        }

        ConnectionGroup firstGroup = first.getMapping().getGroup();
        ConnectionGroup secondGroup = second.getMapping().getGroup();

        if(firstGroup == secondGroup) {
            return true;
        }

        // If either group is open, the pair falls through to compatible at the end.
        if(!firstGroup.isOpen() && !secondGroup.isOpen()) {
            int firstDepth = firstKey.getMapping().getNestingDepth();
            int secondDepth = secondKey.getMapping().getNestingDepth();

            // Equal nesting depth counts as compatible without reading or setting a mark.
            if(firstDepth == secondDepth) {
                return true;
            }

            // The outer side is the one with the smaller nesting depth.
            ResultNode outerKey;
            ResultNode innerKey;
            ResultNode outerNode;
            ResultNode innerNode;
            if(firstDepth < secondDepth) {
                outerKey = firstKey;
                innerKey = secondKey;
                outerNode = first;
                innerNode = second;
            } else {
                outerKey = secondKey;
                innerKey = firstKey;
                outerNode = second;
                innerNode = first;
            }

            // Pair marks are keyed by the node indexes, not the resolved keys, ordered as (lower,
            // higher) so both argument orders reach the same entry.
            int index1 = first.getIndex();
            int index2 = second.getIndex();

            int lowestIndex  = Math.min(index1, index2);
            int highestIndex = Math.max(index1, index2);
            byte mark = getMark(lowestIndex, highestIndex, state);

            // Zero means unmarked; both mark values are nonzero.
            if(mark != 0) {
                if(mark == MARK_KEEP) {
                    return true;
                }

                return false;
            }

            Set<ResultNode> targets = state.nodeSets.get(outerKey);
            Stack<Body> bodies = new Stack<>();
            ResultNode ancestor = findSharedAncestor(outerKey, innerKey, targets, bodies, new HashSet<>());
            // With no shared ancestor the pair is compatible, and nothing is cached.
            if(ancestor == null) {
                return true;
            }

            // Link of the assumption owned by the innermost body on the path.
            Link link = null;
            Iterator bindings = ancestor.getFragment().getBindings();
            while(bindings.hasNext()) {
                Binding b = (Binding) bindings.next();
                if(!(b instanceof Assumption)) {
                    continue;
                }

                Assumption asm = (Assumption) b;
                // The last body pushed is the deepest step of the path found.
                if(asm.getOwner() == bodies.get(bodies.size() - 1)) {
                    link = asm.getLink();
                    break;
                }
            }

            boolean valid = checkReasonLinks(outerNode, innerNode, outerKey.getIndex(), innerKey.getIndex(), link, bodies);
            // Both outcomes are cached, so the pair is not analysed again.
            setMark(valid, lowestIndex, highestIndex, state);

            if(!valid) {
                // Block the higher node at once, as onNodeVisit does on later visits of the lower
                // node.
                state.block(highestIndex);
                return false;
            }

            return true;
        }

        return true;
    }

    /**
     * Returns the mark byte for node pair (lowestIndex, highestIndex), or 0 if unmarked.
     */
    public byte getMark(int lowestIndex, int highestIndex, SearchState state) {
        TIntByteHashMap entry = (TIntByteHashMap) state.marks.get(lowestIndex);
        if(entry != null) {
            // Absent keys read as 0, meaning unmarked.
            return entry.get(highestIndex);
        }
        else {
            return 0;
        }
    }

    /**
     * Sets the mark for node pair (lowestIndex, highestIndex) to keep or drop.
     */
    public void setMark(boolean keep, int lowestIndex, int highestIndex, SearchState state) {
        TIntObjectHashMap marks = state.marks;

        TIntByteHashMap inner = (TIntByteHashMap) marks.get(lowestIndex);
        if(inner == null) {
            inner = new TIntByteHashMap();
            marks.put(lowestIndex, inner);
        }

        // An existing mark for the pair is overwritten.
        inner.put(highestIndex, keep ? MARK_KEEP : MARK_DROP);
    }

    /**
     * Both values are nonzero, so neither can be confused with the 0 returned for an unmarked
     * pair.
     */
    private static final byte MARK_KEEP = (byte)127;
    private static final byte MARK_DROP = (byte)-128;

    /**
     * Checks the class handlers of the first node's variables, mapped through the given
     * bodies, against the matching variables of the second node's group, and then
     * compares the literals of the second node's fragments with matching constraints
     * of the first node.
     *
     * @param first       outer node
     * @param second      inner node
     * @param firstIndex  index of the outer key, used for logging
     * @param secondIndex index of the inner key, used for logging
     * @param link        link used to look up matching constraints
     * @param bodies      bodies on the path between the two nodes
     * @return <code>false</code> if a conflict was found
     */
    public boolean checkReasonLinks(ResultNode first, ResultNode second, int firstIndex, int secondIndex,
                                    Link link, List<Body> bodies) {

        ConnectionGroup group = first.getMapping().getGroup();
        ListIterator variables = group.getVariables();
        nextVariable:
        while(variables.hasNext()) {
            Variable variable = (Variable) variables.next();
            ConventionEntry valueType = variable.getValueType();
            if(valueType == null) {
                continue;
            }
            ClassHandler classHandler = valueType.getClassHandler();
            if(classHandler == null) {
                continue;
            }

            // Map the variable through the bodies to its argument position.
            int argIndex = -1;
            // Bodies are walked from the most recently pushed one down. In each body, the
            // variable's position among the expressions selects the argument that replaces it; a
            // match at position 2 continues with argument 2. If any body lacks the variable, it is
            // skipped. With no bodies, argIndex stays -1 and no handler check runs.
            for(int j = bodies.size() - 1; j >= 0; j--) {
                Body body = bodies.get(j);
                boolean found = false;
                int position = 0;
                Iterator expressions = body.getExpressions();
                while(expressions.hasNext()) {
                    Expressible expression = (Expressible) expressions.next();
                    if(variable.getHandlerKey() == expression.getHandlerKey()) {
                        found = true;
                        argIndex = position;
                        break;
                    }
                    position++;
                }
                if(!found) {
                    continue nextVariable;
                }
                variable = body.getArgList().get(position);
            }

            if(argIndex != -1) {
                ConnectionGroup otherGroup = second.getMapping().getGroup();
                ConventionEntry otherType = otherGroup.get(argIndex).getValueType();
                if(otherType == null) {
                    continue;
                }
                ClassHandler otherHandler = otherType.getClassHandler();
                if(otherHandler == null || otherHandler.equals(classHandler)) {
                    continue;
                }
                boolean otherFromThis = otherHandler.isAssignableFrom(classHandler);
                boolean thisFromOther = classHandler.isAssignableFrom(otherHandler);
                // Handlers unrelated by assignability conflict outright.
                if(!thisFromOther && !otherFromThis) {
                    return false;
                }
                // When both directions hold, this branch decides.
                if(otherFromThis) {
                    // The other side is the supertype. It conflicts if its group also carries this
                    // exact handler.
                    if(otherGroup.containsClassHandler(classHandler)) {
                        return false;
                    }
                    continue;
                }
                // This side is the supertype. It conflicts if its own group carries the other
                // handler.
                if(thisFromOther && group.containsClassHandler(otherHandler)) {
                    return false;
                }
            }
        }

        // Walk the second node's fragments and those of its linked parents.
        Fragment fragment = second.getFragment();
        ResultNode current = second;
        do {
            Iterator bindings = fragment.getBindings();
            while(bindings.hasNext()) {
                Binding binding = (Binding) bindings.next();
                // Bindings with a link and assumptions are skipped; only plain literals are
                // compared.
                if(binding.getLink() != null || !(binding instanceof Literal)
                        || binding instanceof Assumption) {
                    continue;
                }

                Literal literal = (Literal) binding;
                Value value = literal.getValue();
                Expressible key = literal.getExpression();

                // A Stack iterates from the first pushed body, so the transforms apply in push
                // order.
                for(Body ae : bodies) {
                    key = ae.transform(key, false, true);
                }

                HandlerKey lt = key.getHandlerKey();

                if(group.getKeys().contains(lt)) {
                    Binding u = findMatchingConstraint(first, lt, link);
                    if(u instanceof Literal && !(u instanceof Assumption)) {
                        Literal literalB = (Literal) u;
                        // Only an INCOMPATIBLE outcome is a conflict; other outcomes pass.
                        if(literalB.getValue().compareValue(value) == ConditionOutcome.INCOMPATIBLE) {
                            if(debugEnabled) {
                                options.log(LogMessage.XREASONING_BACKTRACKING,
                                        new Object[] {firstIndex, secondIndex, literalB, literal});
                            }
                            return false;
                        }
                    }
                }
            }

            // Once the fragment's parents run out, continue with the mapped node's fragment, but
            // only when the mapping has an edge link. Otherwise the walk ends.
            fragment = fragment.getParent();
            if(fragment == null) {
                Connection mapping = current.getMapping();
                current = mapping.getNode();
                if(mapping.getEdgeLink() != null) {
                    fragment = current.getFragment();
                }
            }
        } while(fragment != null);

        return true;
    }

    /**
     * Searches from the inner node upwards through resolved references and their
     * children for the outer node, or a node of its group contained in the target set,
     * pushing the bodies of the path onto the given stack.
     */
    private ResultNode findSharedAncestor(ResultNode outer, ResultNode inner, Set<ResultNode> target,
                                          Stack<Body> path, Set<ResultNode> seen) {

        // Each node is visited at most once per search, which stops cycles.
        if(!seen.add(inner)) {
            return null;
        }

        if(inner == null) {
            return null;
        }

        ConnectionGroup outerGroup = outer.getMapping().getGroup();
        ConnectionGroup innerGroup = inner.getMapping().getGroup();

        // The search ends at the outer node itself, or at a node of the outer group that is in the
        // target set.
        if(inner != outer && (outerGroup != innerGroup || target == null || !target.contains(inner))) {

            // Only nodes nested deeper than the outer node can lead up to it.
            if(outer.getMapping().getNestingDepth() >= inner.getMapping().getNestingDepth()) {
                return null;
            }

            Connection reference = findResolvedReference(inner);
            if(reference == null) {
                return null;
            }

            // The body is popped again unless the referenced node leads to the ancestor.
            path.push(reference.getBody());

            ResultNode next = reference.getNode();
            if(next != null) {
                ResultNode found = findSharedAncestor(outer, next, target, path, seen);
                if(found != null) {
                    return found;
                }
            }

            if(!path.isEmpty()) {
                path.pop();
            }

            Iterator children = reference.getChildren();
            while(children.hasNext()) {
                Connection child = (Connection) children.next();

                Body body = child.getBody();
                // Children without a body are not followed.
                if(body == null) {
                    continue;
                }

                path.push(body);

                ResultNode childNode = child.getNode();
                if(childNode != null) {
                    ResultNode found = findSharedAncestor(outer, childNode, target, path, seen);
                    if(found != null) {
                        return found;
                    }
                }

                if(!path.isEmpty()) {
                    path.pop();
                }
            }

            return null;
        }

        return inner;
    }

    /**
     * Looks up a binding for the given key in the node's fragment, and, while the
     * node's mapping has an edge link, in the fragments of the mapped nodes.
     *
     * @return the binding found, or {@code null} if none
     */
    private Binding findMatchingConstraint(ResultNode node, HandlerKey key, Link link) {
        Binding found = node.getFragment().find(key, link, null);
        if(found != null) {
            return found;
        }

        Connection mapping = node.getMapping();
        node = mapping.getNode();

        // Only an edge link continues the lookup into the mapped node. The link argument stays the
        // same at every level.
        if(mapping.getEdgeLink() != null) {
            return findMatchingConstraint(node, key, link);
        }

        return null;
    }

    @Override
    public void onNodeVisit(SearchStep node, SearchState state) {
        // Block every node marked as incompatible with this one.
        TIntByteHashMap inner = (TIntByteHashMap) state.marks.get(node.nodeIndex);
        if(inner == null || inner.size() == 0) {
            return;
        }

        TIntByteIterator i = inner.iterator();
        int m = inner.size();
        // The count drives the loop. advance must come before key() or value() is read.
        while(m-- > 0) {
            i.advance();
            if(i.value() == MARK_DROP) {
                state.block(i.key());
            }
        }
    }

    @Override
    public void onNodeCompleted(int nodeIndex, SearchState state) {
        // Unblock the nodes blocked for this one.
        TIntByteHashMap inner = (TIntByteHashMap) state.marks.get(nodeIndex);
        if(inner == null || inner.size() == 0) {
            return;
        }

        TIntByteIterator i = inner.iterator();
        int m = inner.size();
        while(m-- > 0) {
            i.advance();
            if(i.value() == MARK_DROP) {
                state.unblock(i.key());
            }
        }
    }

    @Override
    public void markCandidates(SearchState state) {
        // This strategy takes part only through onStart, onNodeVisit and onNodeCompleted.
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkBacktrack(SearchState state)
            throws FragmentFinder.BacktrackException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void pushDependentNode(SearchState state)
            throws FragmentFinder.BacktrackException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchStep nextDependentNode(SearchStep step, SearchState state)
            throws FragmentFinder.BacktrackException {
        throw new UnsupportedOperationException();
    }
}
