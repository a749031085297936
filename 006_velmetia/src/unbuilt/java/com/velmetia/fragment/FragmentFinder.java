package com.velmetia.fragment;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.connection.Connection;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.groups.ConnectionGroup;
import com.velmetia.obf.targetlanguage.TargetLanguage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.messages.ProblemType;
import com.velmetia.codegen.frontend.matching.DefaultResultGroup;
import com.velmetia.codegen.frontend.matching.ResultGroup;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.codegen.frontend.matching.ThreadLocalIndex;
import com.velmetia.obf.util.NodeDescriber;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntByteHashMap;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntProcedure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;

public class FragmentFinder {

    public static final String PERMANENTLY_SKIPPED_NODES = "frontend.fragmentfinder.data.PermanentlySkippedNodes";

    /** Number of attempts above which the outcome of a search is reported. */
    private static final int LOG_INTERVAL = 10000;

    /** Number of maximum attempts */
    private static final int GIVE_UP_LIMIT = 50000;

    private static final boolean VERBOSE = false;

    static final boolean TRACE = false;

    private final int NO_INDEX = -1;

    /**
     * Integer.MIN_VALUE cannot collide with a node index or with NO_INDEX.
     */
    private final int NO_PRIORITY = Integer.MIN_VALUE;

    /**
     * A single exception instance that gets thrown in order to back-track.
     */
    private final BacktrackException backtrackSignal;

    private final ErrorReporter reporter;

    private final boolean debugEnabled;

    private final SearchStrategy2 strategy;

    private final FragmentFinder2 setup;

    public FragmentFinder(boolean mustRespectReferences, ErrorReporter reporter) {
        this.reporter = reporter;
        this.debugEnabled = reporter.isEnabled(ProblemType.MessageSeverity.DEBUG);
        // This one instance is rethrown for every backtrack. Its message is empty, and the stack
        // trace carries no meaning.
        backtrackSignal = new BacktrackException("");
        strategy = new SearchStrategy2(this, mustRespectReferences, reporter);
        setup = new FragmentFinder2(reporter, debugEnabled);
    }

    /**
     * Find a valid solution to the given problem.  If one is found, the list of result
     * nodes is returned.
     *
     * @param dependents a map with {@link ResultNode}s as keys; the values are sets of
     *                   nodes that respectively depend on the corresponding key.
     * @param indexes    the index nodes that were detected during matching.  Must not be null
     *                   but may be empty.
     * @param rating     a map with the preference order for the {@link ClassHandler}s.
     * @param group      the {@link ResultGroup} to which these results should be added
     * @param monitor    a progress monitor via which user cancellation is checked
     */
    public List<ResultNode> findFragment(Map<ResultNode, Set<ResultNode>> dependents, Set<ThreadLocalIndex> indexes,
                                         Map<ClassHandler, Integer> rating, DefaultResultGroup group, IProgressMonitor monitor, ErrorReporter reporter) {
        // Layout of elements: the sorted nodes occupy [0, nodeCount) and index nodes follow. With
        // 5 nodes and 2 indexes, the length is 7 and the indexes sit at 5 and 6. The per-node
        // tables cover only the first part, hence the nodeCount guards elsewhere.
        ResultNode[] sorted = setup.sortNodes(dependents, rating);
        SearchState state = new SearchState(sorted.length, indexes.size());
        state.dependents = dependents;
        System.arraycopy(sorted, 0, state.elements, 0, sorted.length);
        System.arraycopy(indexes.toArray(), 0, state.elements, sorted.length, indexes.size());
        setup.indexNodes(state);
        List<Partition> partitions = new PartitionBuilder().build(sorted, dependents, reporter);
        state.partitions = partitions;
        // partitionCounter equals a partition's position in the list, which is also its slot in
        // selected. A node lying in several partitions gets several entries.
        int partitionCounter = 0;
        for (Partition partition : partitions) {
            TIntArrayList value = null;
            final TIntArrayList elements = partition.getElements();
            for (int i = 0; i < elements.size(); i++) {
                int element = elements.getQuick(i);
                value = state.partitionsByElement[element];
                if (value == null) {
                    value = new TIntArrayList();
                    state.partitionsByElement[element] = value;
                }
                value.add(partitionCounter);
            }
            partitionCounter++;
        }
        // Neighbors are the other members of every partition holding the node, without duplicates
        // or the node itself. Partitions {1,2,3} and {3,4} give neighbors[3] = [1,2,4]. Selecting
        // a node blocks these, so each partition gets at most one selected node.
        for (Partition partition : partitions) {
            TIntArrayList value = null;
            final TIntArrayList elements = partition.getElements();
            for (int i = 0; i < elements.size(); i++) {
                int element = elements.getQuick(i);
                value = state.neighbors[element];
                if (value == null) {
                    value = new TIntArrayList();
                    state.neighbors[element] = value;
                }
                for (int j = 0, s = elements.size(); j < s; j++) {
                    int other = elements.getQuick(j);
                    if (element != other) {
                        if (!value.contains(other)) {
                            value.add(other);
                        }
                    }
                }
            }
        }
        // Every node below nodeCount must belong to some partition, since each entry is
        // dereferenced here.
        for (TIntArrayList element : state.neighbors) {
            element.sort();
        }
        setup.computeSkippablePredecessors(state);
        strategy.prepare(state);
        int counter = 0;
        SearchStep step = null;
        state.selected = new boolean[partitions.size()];

        final Stack<SearchStep> stack = state.stack;
        final ResultNode[] resultNodes = state.elements;
        final boolean[] selected = state.selected;

        // counter counts backtracks. Cancellation and the give-up limit are only checked between
        // backtracks. Every exit returns null except a complete solution, and every exit stores
        // the skipped nodes.
        while (true) {
            if (monitor.isCanceled()) {
                reporter.log(LogMessage.FRAGMENT_FINDER_USER_CANCELED_OPERATION, counter);
                storeSkipped(group, state);
                return null;
            }
            if (counter > GIVE_UP_LIMIT) {
                reporter.log(LogMessage.FRAGMENT_FINDER_GIVING_UP, counter);
                storeSkipped(group, state);
                return null;
            }
            try {
                while (true) {
                    // step is non-null only just after a pop. The strategy then decides whether
                    // the popped step is retried as is. Otherwise selectNext resumes after it.
                    final boolean backtrack = step == null ? false : strategy.canContinue(step, state);
                    SearchStep current;
                    if (backtrack) {
                        current = step;
                        if (stack.size() == 0) {
                            updateSkipState(resultNodes[current.nodeIndex].getMapping().getRoot().getOwner(), state, true);
                        }
                    } else {
                        current = selectNext(step, state);
                        // The first node chosen fixes the target language. Nodes owned by any
                        // other language stay blocked until the stack empties again.
                        if (stack.size() == 0) {
                            updateSkipState(resultNodes[current.nodeIndex].getMapping().getRoot().getOwner(), state, true);
                        }
                        // If this throws, nothing has been pushed yet, so the catch pops the
                        // previous step instead.
                        strategy.checkBacktrack(current, state);
                    }
                    step = null;
                    // Pushing before applySelection lets any later throw in this iteration pop
                    // this very step, and selectPrevious then undoes every block applySelection
                    // added. The two methods must stay exact mirrors, or block counts drift.
                    stack.push(current);
                    applySelection(current, state);
                    onNodeVisit(current.nodeIndex, state);
                    if (!backtrack) {
                        strategy.finishSelection(state);
                    }
                    strategy.verify(state);
                    // each partition must have at least *one* node
                    boolean allTrue = true;
                    // Every unselected partition must still have at least one unblocked node;
                    // otherwise this backtracks. The loop ends only when every partition is
                    // selected.
                    for (int i = 0; i < partitions.size(); i++) {
                        if (!selected[i]) {
                            allTrue = false;
                            final Partition partition = partitions.get(i);
                            final int nodeIdx = findOnlyUnblocked(null, partition, false, state);
                            if (nodeIdx == NO_PRIORITY) {
                                if (debugEnabled) {
                                    reporter.log(LogMessage.FRAGMENT_FINDER_BACKTRACKING_IN_ONE_ELEMENTS_2, partition);
                                }
                                throw backtrackSignal;
                            }
                        }
                    }
                    if (allTrue) {
                        break;
                    }
                }
                strategy.complete(state);

                // Stack nodes come in selection order, each followed by its own dependents.
                List<ResultNode> result = new ArrayList<ResultNode>();
                for (int i = 0, s = stack.size(); i < s; i++) {
                    SearchStep p = stack.get(i);
                    ResultNode node = resultNodes[p.nodeIndex];
                    result.add(node);
                    Set<ResultNode> set = dependents.get(node);
                    if (set != null) {
                        for (ResultNode client : set) {
                            result.add(client);
                        }
                    }
                }
                strategy.finish(state);
                if (counter > LOG_INTERVAL) {
                    reporter.log(LogMessage.FRAGMENT_FINDER_FOUND_ONE_MATCH, counter);
                }
                storeSkipped(group, state);
                return result;
            } catch (BacktrackException e) {
                counter++;
                // The shared exception keeps retryCount at 1 unless it is changed, so one step is
                // popped per backtrack. Popping past the bottom yields null, which ends the search
                // with no match.
                int rollbacks = e.retryCount;
                for (int i = 0; i < rollbacks; i++) {
                    step = selectPrevious(stack, state);
                }
                if (step == null) {
                    if (counter > LOG_INTERVAL) {
                        reporter.logWarning(LogMessage.FRAGMENT_FINDER_FOUND_NO_MATCH);
                    }

                    storeSkipped(group, state);
                    return null;
                }
            }
        }
    }

    final static class BacktrackException extends Exception {

        final boolean fromSkip;

        BacktrackException(String msg, boolean fromSkip) {
            super(msg);
            this.fromSkip = fromSkip;
        }

        BacktrackException(String msg) {
            this(msg, false);
        }

        int retryCount = 1;

    }

    /**
     * Checks that every unselected partition still has a candidate that is neither permanently
     * skipped nor a neighbor of the given node; otherwise the node is skipped permanently.
     */
    private void onNodeVisit(int nodeIdx, SearchState state) throws BacktrackException {
        if (nodeIdx >= state.nodeCount) {
            return;
        }
        if (!state.visited.add(nodeIdx)) {
            return;
        }
        TIntArrayList neighbors = state.neighbors[nodeIdx];
        if (neighbors.size() == 0) {
            return;
        }
        for (int i = 0, s = state.partitions.size(); i < s; i++) {
            if (!state.selected[i]) {
                TIntArrayList elements = state.partitions.get(i).getElements();
                boolean coverable = false;
                for (int j = 0, size = elements.size(); j < size; j++) {
                    int element = elements.getQuick(j);
                    if (!state.isPermanentlySkipped(element) && !neighbors.contains(element)) {
                        coverable = true;
                        break;
                    }
                }
                if (!coverable) {
                    if (debugEnabled) {
                        reporter.log(LogMessage.FRAGMENT_FINDER_NOT_COVERABLE_PARTITION, nodeIdx, i);
                    }
                    state.markSkip(nodeIdx, true);
                    throw backtrackSignal;
                }
            }
        }
    }

    /**
     * This is recorded only when the group tracks statistics, under the PERMANENTLY_SKIPPED_NODES
     * key.
     */
    private void storeSkipped(ResultGroup group, SearchState state) {
        if (!group.isTracking()) {
            return;
        }
        group.getStatistics().put(PERMANENTLY_SKIPPED_NODES, state.permanentlySkipped);
    }

    private void printPartitions(SearchState state) {
        List<Partition> partitions = state.partitions;
        StringBuilder sb = new StringBuilder();
        for (Iterator<Partition> i = partitions.iterator(); i.hasNext(); ) {
            Partition p = i.next();
            sb.append("Partition #").append(p.hashCode()).
                    append(": ").append(p.getFrom()).append("-").append(p.getTo()).append(" [");
            boolean first = true;
            for (int j = 0, s = p.getElements().size(); j < s; j++) {
                int e = p.getElements().getQuick(j);
                if (!state.isPermanentlySkipped(e)) {
                    if (!first) {
                        sb.append(", ");
                    }
                    sb.append(e);
                    first = false;
                }
            }
            sb.append("]").append("\r\n");
        }
        System.out.println(sb.toString());
    }

    private SearchStep selectPrevious(Stack<SearchStep> stack, SearchState state) {
        if (debugEnabled) {
            StringBuilder idStack = new StringBuilder();
            for (SearchStep step : stack) {
                idStack.append(step.nodeIndex).append(", ");
            }
            if (debugEnabled) {
                reporter.log(LogMessage.FRAGMENT_FINDER_STACK_BEFORE_POP, idStack);
            }
        }
        // Null tells the caller that the search space is exhausted.
        if (stack.size() == 0) {
            return null;
        }
        SearchStep lastStep = stack.pop();
        int nodeIdx = lastStep.nodeIndex;
        TIntHashSet dependents;
        if (!state.elements[nodeIdx].isTerminal()) {
            state.unblock(nodeIdx);
        }
        // This mirrors the language block set when the first node was pushed.
        if (stack.size() == 0) {
            updateSkipState(state.elements[nodeIdx].getMapping().getRoot().getOwner(), state, false);
        }
        if (state.nodeCount > nodeIdx) {
            // Clearing all of the node's partitions is sound because its blocked neighbors kept
            // any other member of them from being selected.
            TIntArrayList partitions = state.partitionsByElement[nodeIdx];
            for (int i = 0, s = partitions.size(); i < s; i++) {
                int element = partitions.getQuick(i);
                state.selected[element] = false;
            }
        }
        if (state.nodeCount > nodeIdx) {
            TIntArrayList neighbors = state.neighbors[nodeIdx];
            for (int i = 0, s = neighbors.size(); i < s; i++) {
                int element = neighbors.getQuick(i);
                state.unblock(element);
            }
        }
        if ((dependents = state.dependentsByNode.get(nodeIdx)) != null) {
            for (TIntIterator i = dependents.iterator(); i.hasNext(); ) {
                state.unblock(i.next());
            }
        }
        strategy.onNodeRemoved(nodeIdx, state);
        return lastStep;
    }

    private void updateSkipState(TargetLanguage language, SearchState state, boolean block) {
        for (int i = 0; i < state.elements.length; i++) {
            if (language != state.elements[i].getMapping().getRoot().getOwner()) {
                if (block) {
                    state.block(i);
                } else {
                    state.unblock(i);
                }
            }
        }
    }

    private void applySelection(SearchStep step, SearchState state) {
        TIntHashSet dependents;
        int nodeIdx = step.nodeIndex;
        // Terminal nodes are not blocked by their own selection, so they remain candidates.
        if (!state.elements[nodeIdx].isTerminal()) {
            state.block(nodeIdx);
        }
        if (state.nodeCount > nodeIdx) {
            TIntArrayList partitions = state.partitionsByElement[nodeIdx];
            for (int i = 0, s = partitions.size(); i < s; i++) {
                int element = partitions.getQuick(i);
                state.selected[element] = true;
            }
        }
        if (state.nodeCount > nodeIdx) {
            TIntArrayList neighbors = state.neighbors[nodeIdx];
            for (int i = 0, s = neighbors.size(); i < s; i++) {
                int element = neighbors.getQuick(i);
                state.block(element);
            }
        }
        if ((dependents = state.dependentsByNode.get(nodeIdx)) != null) {
            for (TIntIterator i = dependents.iterator(); i.hasNext(); ) {
                state.block(i.next());
            }
        }
        strategy.onNodeSelected(step, state);
    }

    /**
     * The cases fall through on purpose. Forced picks from partitions with one candidate come
     * first, then the strategy, then a scan in sorted order. A retried step resumes at its own
     * phase and position. Index nodes are never picked by the scan.
     */
    private SearchStep selectNext(SearchStep previousNode, SearchState state) throws BacktrackException {
        StepKind source = previousNode != null ? previousNode.kind : StepKind.ONE_ELEMENTS;
        ResultNode[] n = state.elements;
        boolean[] selected = state.selected;
        switch (source) {
            case ONE_ELEMENTS:
                // we have to ensure that each partition contains at least one node
                final int from = previousNode != null ? previousNode.resumeIndex : 0;
                List<Partition> partitions = state.partitions;
                for (int i = from, s = partitions.size(); i < s; i++) {
                    if (!selected[i]) {
                        Partition partition = partitions.get(i);
                        int nodeIdx = findOnlyUnblocked(previousNode, partition, true, state);
                        if (nodeIdx == NO_PRIORITY) {
                            if (debugEnabled) {
                                reporter.log(LogMessage.FRAGMENT_FINDER_BACKTRACKING_IN_ONE_ELEMENTS_2, partition);
                            }
                            throw backtrackSignal;
                        }
                        // NO_INDEX means the partition still has several candidates and is left
                        // for a later step.
                        if (nodeIdx != NO_INDEX) {
                            if (debugEnabled) {
                                StringBuilder description = NodeDescriber.describe(n[nodeIdx], false, false);
                                reporter.log(LogMessage.FRAGMENT_FINDER_CHOOSING_FROM_ONE_ELEMENTS, nodeIdx, description);
                            }
                            if (!canSelect(nodeIdx, state)) {
                                if (debugEnabled) {
                                    reporter.logWarning(LogMessage.FRAGMENT_FINDER_BACKTRACKING_IN_ONE_ELEMENTS);
                                }
                                throw backtrackSignal;
                            }
                            SearchStep result = new SearchStep();
                            result.kind = StepKind.ONE_ELEMENTS;
                            result.nodeIndex = nodeIdx;
                            // Resuming at this same partition lets findOnlyUnblocked exclude the
                            // rejected node. Then either the one other candidate is forced or the
                            // scan moves on.
                            result.resumeIndex = i;
                            return result;
                        }
                    }
                }
            case FRAGMENT_DEPENDENCY:
            case CONTINUING_THIS_DEPENDENCY:
                SearchStep step = strategy.selectNext(previousNode, state);
                if (step != null) {
                    return step;
                }
            case LOWEST_PRIORITY:
                int start = getStartIndex(previousNode);
                for (int i = start; i < state.nodeCount; i++) {
                    if (!state.isBlocked(i)) {
                        if (canSelect(i, state)) {
                            if (debugEnabled) {
                                StringBuilder description = NodeDescriber.describe(n[i], false, false);
                                reporter.log(LogMessage.FRAGMENT_FINDER_CHOOSING_FROM_LOWEST_PRIORITY, i, description);
                            }
                            SearchStep result = new SearchStep();
                            result.nodeIndex = i;
                            result.kind = StepKind.LOWEST_PRIORITY;
                            // The next retry of this step scans from the node after the rejected
                            // one. For example, rejecting node 4 resumes at 5.
                            result.resumeIndex = i + 1;
                            return result;
                        }
                    }
                }
        }
        if (debugEnabled) {
            reporter.logWarning(LogMessage.FRAGMENT_FINDER_NO_NODE_TO_CONTINUE_FOUND);
        }
        throw backtrackSignal;
    }

    private int getStartIndex(SearchStep previousNode) {
        if (previousNode == null || previousNode.kind != StepKind.LOWEST_PRIORITY) {
            return 0;
        }
        return previousNode.resumeIndex;
    }


    boolean canSelect(int candidate, SearchState state) {
        return true;
    }


    /**
     * The pair is ordered by mapping position first. Pairs involving a terminal always count as
     * related.
     */
    boolean isAncestor(int parentIdx, int nodeIdx, SearchState state) {
        // put the node with the lower position first
        int sourceIdx = parentIdx;
        int targetIdx = nodeIdx;
        ResultNode t1 = state.elements[parentIdx], t2 = state.elements[nodeIdx];
        if (t1.getMapping().getPosition() > t2.getMapping().getPosition()) {
            sourceIdx = nodeIdx;
            targetIdx = parentIdx;
        }
        ResultNode source = state.elements[sourceIdx];
        ResultNode target = state.elements[targetIdx];
        // only pairs of non-terminals are checked
        if (!source.isTerminal() && !target.isTerminal()) {

            boolean result =
                isReachable(source, sourceIdx, source.getFragment().getFragmentIndex(), target, state.dependents.get(target),
                    true, new HashSet<ResultNode>(), state);
            if (!result) {
                StringBuilder p1 = NodeDescriber.describe(state.elements[parentIdx], false, false);
                StringBuilder p2 = NodeDescriber.describe(state.elements[nodeIdx], false, false);
                System.err.println("not parent: " + p1 + " vs " + p2);
            }
            return result;
        }
        return true;
    }

    /**
     * The cache is keyed by destination, then source index. With Trove, a missing key reads as 0
     * (unknown), MAX_VALUE means reachable and MIN_VALUE means not reachable. Only the top-level
     * call and calls without dependents read or write it.
     */
    private boolean isReachable(ResultNode source, int sourceIndex, int fragmentIndex, ResultNode dest, Set<ResultNode> dependents,
                                boolean top, Set<ResultNode> visited, SearchState state) {
        // A node already on this walk counts as unreachable, which cuts cycles. This return stores
        // nothing in the cache.
        if (visited.contains(dest)) {
            return false;
        }
        visited.add(dest);
        // results are cached for the top-level call and for nodes without dependents
        TIntByteHashMap cached = null;
        if (top || dependents == null || dependents.isEmpty()) {
            cached = state.reachability.get(dest);
            if (cached != null) {
                byte result = cached.get(sourceIndex);
                if (result != 0) {
                    return result == Byte.MAX_VALUE;
                }
            } else {
                cached = new TIntByteHashMap();
                state.reachability.put(dest, cached);
            }
        }
        // When no dependents are passed down, the destination's own dependents are used and
        // carried down the walk.
        if (dependents == null || dependents.isEmpty()) {
            Set<ResultNode> direct = state.dependents.get(dest);
            if (direct != null) {
                dependents = direct;
            }
        }
        boolean hasPreferred = false;
        ResultNode primaryUp = dest.getParent();
        ResultNode secondaryUp = dest.getDependency();
        ResultNode nodeToCheck = primaryUp != null ? primaryUp : secondaryUp;
        if (dependents != null && dependents.contains(nodeToCheck)) {
            hasPreferred = true;
        }
        // first try the parent (or else the dependency) of the node
        if (isReachable(source, fragmentIndex, sourceIndex, nodeToCheck, dependents, visited, state)) {
            if (cached != null) {
                cached.put(sourceIndex, Byte.MAX_VALUE);
            }
            return true;
        }
        // Otherwise look at the node's *connections*, giving preference to connections
        // that stem from dependents.
        Set<ResultNode> outgoing = new LinkedHashSet<ResultNode>();
        Set<ResultNode> preferredOutgoing = new LinkedHashSet<ResultNode>();
        for (Iterator<Connection> i = dest.getMapping().getConnections();
             i.hasNext(); ) {
            Connection connection = i.next();
            ResultNode src = connection.getSource();
            ResultNode dwn = connection.getTarget();
            // When both ends are present, the source is followed; otherwise whichever end is set
            // is followed. A null end yields false in the wrapper.
            ResultNode next = src != null ? src : dwn;

            outgoing.add(next);
            if (dependents != null && dependents.contains(next)) {
                hasPreferred = true;
                preferredOutgoing.add(next);
            }
        }
        // Once the parent or any connection lies among the dependents, only connections to
        // dependents are walked.
        if (hasPreferred) {
            outgoing = preferredOutgoing;
        }
        boolean result = false;
        for (ResultNode n : outgoing) {
            result = isReachable(source, fragmentIndex, sourceIndex, n, dependents, visited, state);
            if (result) {
                if (cached != null) {
                    cached.put(sourceIndex, Byte.MAX_VALUE);
                }
                return true;
            }
        }
        if (cached != null) {
            cached.put(sourceIndex, Byte.MIN_VALUE);
        }
        return result;
    }

    /**
     * This takes fragmentIndex before sourceIndex, the reverse of the main overload, and every
     * call keeps that pairing. Destinations whose mapping position lies below fragmentIndex are
     * pruned.
     */
    private boolean isReachable(ResultNode source, int fragmentIndex, int sourceIndex, ResultNode dest, Set<ResultNode> dependents,
                                Set<ResultNode> visited, SearchState state) {
        if (dest != null) {
            if (source == dest) {
                return true;
            }
            if (fragmentIndex > dest.getMapping().getPosition()) {
                return false;
            }
            if (isReachable(source, sourceIndex, fragmentIndex, dest, dependents, false, visited, state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the only node of the given {@link Partition partition} that is neither blocked nor the node of the given step.
     *
     * @param step          the step whose node is ignored; may be null.
     * @param p             the partition
     * @param unsafeSkipped not used
     * @return the index of that node, {@code NO_INDEX} if there are several such nodes or
     *         {@code NO_PRIORITY} if there is none.
     */
    private int findOnlyUnblocked(SearchStep step, Partition p, boolean unsafeSkipped, SearchState state) {
        TIntArrayList elements = p.getElements();
        int j = NO_PRIORITY;
        final int 
            s = elements.size(), 
            repeat = NO_INDEX;
        for (int idx = 0; idx < s; idx++) {
            final int nodeIdx = elements.getQuick(idx);
            if (!state.isBlocked(nodeIdx) && (step == null || step.nodeIndex != nodeIdx)) {
                if (j != NO_PRIORITY) {
                    return repeat;
                }
                j = nodeIdx;
            }
        }
        return j;
    }

    public SearchStrategy2 getStrategy() {
        return strategy;
    }

    /**
     * getMatches returns the values that are not targets, but only when every target was seen;
     * otherwise it returns null. For example, targets [2, 5] over [2, 5, 8] gives [8], and over
     * [2, 8] gives null. The returned list is reused by the next reset.
     */
    final class ElementCollector implements TIntProcedure {

        public ElementCollector() {
        }

        private final TIntArrayList unmatched = new TIntArrayList();

        private TIntArrayList targets;

        private int matchCount = 0;

        void reset(TIntArrayList elements) {
            this.targets = elements;
            unmatched.clear();
            matchCount = 0;
        }

        TIntArrayList getMatches() {
            if (matchCount == targets.size()) {
                return unmatched;
            }
            return null;
        }

        public boolean execute(int value) {
            if (targets.contains(value)) {
                matchCount++;
            } else {
                unmatched.add(value);
            }
            return true;
        }

    }

    final class SearchState {

        final Stack<SearchStep> stack = new Stack<SearchStep>();

        boolean[] selected;

        final ElementCollector collector = new ElementCollector();

        final int nodeCount;

        /** The number of times a node is currently blocked. */
        private final int[] blockCounts;

        final ResultNode[] elements;

        private final TIntHashSet permanentlySkipped;

        Map<ResultNode, Set<ResultNode>> dependents;

        List<Partition> partitions;

        final TIntArrayList[] partitionsByElement;

        final TIntArrayList[] neighbors;

        final TIntObjectHashMap<TIntHashSet> dependentsByNode = new TIntObjectHashMap<TIntHashSet>();

        final Map<ConnectionGroup, TIntObjectHashMap<TIntArrayList>> groupIndex = new LinkedHashMap<ConnectionGroup, TIntObjectHashMap<TIntArrayList>>();

        final Map<ResultNode, TIntByteHashMap> reachability = new LinkedHashMap<ResultNode, TIntByteHashMap>();

        final TIntObjectHashMap<TIntByteHashMap> reachabilityByIndex = new TIntObjectHashMap<TIntByteHashMap>();

        boolean[] flags;

        final Map<ConnectionGroup, TIntArrayList> groupLists = new LinkedHashMap<ConnectionGroup, TIntArrayList>();

        /** Nodes already checked for partition coverability */
        final TIntHashSet visited = new TIntHashSet();

        SearchState(int size, int indexCount) {
            this.nodeCount = size;
            this.elements = new ResultNode[size + indexCount];
            this.partitionsByElement = new TIntArrayList[this.nodeCount];
            this.neighbors = new TIntArrayList[this.nodeCount];
            this.blockCounts = new int[size + indexCount];
            this.permanentlySkipped = new TIntHashSet();
        }

        /**
         * Counts at or below zero mean unblocked. Nested blocks from neighbors, dependents and
         * language each add one.
         */
        boolean isBlocked(int nodeIdx) {
            if (blockCounts[nodeIdx] <= 0) {
                return false;
            }
            return true;
        }

        void block(int nodeIdx) {
            markSkip(nodeIdx, false);
        }

        /**
         * A non-terminal node is skipped permanently in a second way too. For every partition that
         * does not contain it, has more members than it has neighbors, and contains all of those
         * neighbors, the remaining members are skipped permanently as well. Permanent increments
         * are never paired with an unblock, so those nodes stay blocked.
         */
        void markSkip(int nodeIdx, boolean permanently) {
            if (permanently && !elements[nodeIdx].isTerminal()) {
                TIntArrayList neighbors = this.neighbors[nodeIdx];
                for (int i = 0; i < partitions.size(); i++) {
                    TIntArrayList candidateElements = partitions.get(i).getElements();
                    if (candidateElements.size() > neighbors.size()) {
                        if (!candidateElements.contains(nodeIdx)) {
                            collector.reset(neighbors);
                            candidateElements.forEach(collector);
                            TIntArrayList unmatched = collector.getMatches();
                            if (unmatched != null) {
                                for (int k = 0; k < unmatched.size(); k++) {
                                    int skippableNode = unmatched.getQuick(k);
                                    if (debugEnabled) {
                                        reporter.log(LogMessage.FRAGMENT_FINDER_SKIP_PERMANENTLY, skippableNode);
                                    }
                                    blockCounts[skippableNode]++;
                                    permanentlySkipped.add(skippableNode);
                                }
                            }
                        }
                    }
                }
            }
            // A plain block adds one and is paired with an unblock. A permanent skip adds one that
            // is never paired.
            blockCounts[nodeIdx]++;
            if (permanently) {
                permanentlySkipped.add(nodeIdx);
                // A new permanent skip can make a partition uncoverable that was coverable before,
                // so every node must be rechecked by onNodeVisit.
                this.visited.clear();
                if (debugEnabled) {
                    reporter.log(LogMessage.FRAGMENT_FINDER_SKIP_PERMANENTLY, nodeIdx);
                }
            }
        }

        void unblock(int nodeIdx) {
            blockCounts[nodeIdx]--;
        }

        boolean isPermanentlySkipped(int idx) {
            return permanentlySkipped.contains(idx);
        }
    }

    static class SearchStep {

        int nodeIndex;

        StepKind kind;

        /**
         * For ONE_ELEMENTS this is a partition position; for LOWEST_PRIORITY it is the next node
         * index to scan.
         */
        int resumeIndex;

        SearchNode candidate;

        TIntArrayList alternatives;

        int alternativeCount;

        ChoicePoint choicePoint;

        TIntArrayList candidates;

        int candidateCount;
    }

    enum StepKind {
        ONE_ELEMENTS,
        FRAGMENT_DEPENDENCY,
        CONTINUING_THIS_DEPENDENCY,
        LOWEST_PRIORITY;
    }

}
