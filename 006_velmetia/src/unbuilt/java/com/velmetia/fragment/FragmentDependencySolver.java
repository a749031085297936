/*
 * Completes search results whose rule has several parts by building SearchNode trees from the
 * candidates in state.candidatesByGroup. collectDependencies lets a new multi-part node join the
 * nearest unfinished tree of its rule or start a new one; nextDependentNode and pushDependentNode
 * then choose nodes for missing roles, each storing where a retry resumes. checkBacktrack and
 * completeNode prune by throwing the shared failure exception when a role cannot be filled.
 * Several stack steps can hold nodes of one tree, so the stack walks mark tree paths in a set to
 * treat each tree once. onFinish links each finished tree to one root and moves its bindings
 * there.
 */
package com.velmetia.fragment;

import com.velmetia.codegen.util.FeatureHandlers;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.edge.Connection;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.printing.GraphPrinter;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.types.ValueType;
import com.velmetia.obf.walker.Chain;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Uses graph, options, debugEnabled and failure from StrategyBase; failure is the exception thrown
 * at every point here where the search must backtrack.
 */
public final class FragmentDependencySolver extends StrategyBase {

    /**
     * Taken from the ModelRegistry singleton when the solver is built; onFinish uses its fragment
     * handler to leave out bindings of variables whose value type has that handler.
     */
    private final FeatureHandlers fragmentTypes;
    /**
     * Supplies root SearchNodes: lazily for stack steps that have no candidate yet, for fresh
     * alternatives, and in completeNode, which keeps its completability mark on the root it gets.
     */
    private final SearchTree treeBuilder;
    /**
     * Only pushDependentNode calls it; a BacktrackException from validate rejects just that one
     * candidate instead of ending the search.
     */
    private final ConflictAnalyzer validator;

    /**
     * The feature handlers come from the registry singleton rather than from a parameter; the
     * finder and the reporter go to StrategyBase.
     */
    public FragmentDependencySolver(
            ConflictAnalyzer validator,
            SearchTree treeBuilder,
            FragmentFinder finder,
            ErrorReporter message) {
        super(finder, message);
        this.fragmentTypes = ModelRegistry.getInstance().getHandlers();
        this.treeBuilder = treeBuilder;
        this.validator = validator;
    }

    /** No preparation needed for this strategy. */
    @Override
    public void markCandidates(FragmentFinder.SearchState state) {}

    /**
     * DEPENDENT mode search: picks the next candidate node for the first missing
     * role of the most recent incomplete dependent node on the stack.
     *
     * <p>Returns {@code null} when no dependent node is left. When the candidates
     * of the current node are exhausted, the node is checked for completability
     * and the search backtracks.</p>
     */
    @Override
    public FragmentFinder.SearchStep nextDependentNode(FragmentFinder.SearchStep currentStep, FragmentFinder.SearchState state) throws FragmentFinder.BacktrackException {
        // findPreviousMatch starts just below the index it is given, so passing the stack size
        // searches the whole stack from its top; with no rule filter the result is the highest
        // step whose tree is still incomplete.
        int index = state.stack.size();
        int dependentNodeIndex = findPreviousMatch(state, null, new HashSet<>(), index);
        if (dependentNodeIndex == -1) {
            // No more dependent nodes to select: we are done!
            return null;
        }

        FragmentFinder.SearchStep dependentNode = state.stack.get(dependentNodeIndex);
        // Only the first missing role is filled per call; later roles are handled by later calls,
        // once a step holds the deeper node.
        int missedRoleIndex = dependentNode.candidate.getFirstMissing();
        ResultNode dependentRule = state.elements[dependentNode.nodeIndex];
        TIntArrayList connectedNodes = null;
        int connectedIndex;

        // Candidates are indexed first by the rule's ConnectionGroup and then by role index; a
        // role with no entry gives a null list, which counts as empty below.
        TIntObjectHashMap<TIntArrayList> groupMap = state.candidatesByGroup.get(dependentRule.getRule());
        connectedNodes = groupMap.get(missedRoleIndex);
        SearchNode parentNode = dependentNode.candidate;
        int listSize = connectedNodes != null ? connectedNodes.size() : 0;
        // Resume after the candidate that was tried last for this node
        for (connectedIndex = this.getStartIndex(currentStep); connectedIndex < listSize; connectedIndex++) {

            int connectedNodeIndex = connectedNodes.getQuick(connectedIndex);
            // Blocked or unselectable nodes are skipped but keep their place in the list, so
            // stored resume positions still point at the same entries.
            if (state.isBlocked(connectedNodeIndex) || !this.graph.canSelect(connectedNodeIndex, state)) {
                continue;
            }

            // The child extends the dependent node's current tree with this candidate; an invalid
            // child means the candidate cannot take this role there.
            SearchNode newNode = parentNode.getOrCreateChild(state.elements[connectedNodeIndex]);
            if (!newNode.isValid()) {
                continue;
            }

            if (debugEnabled) {
                StringBuilder indicatorString = GraphPrinter.describe(state.elements[connectedNodeIndex], false, false);
                options.report(LogMessage.FRAGMENT_DEPENDENCY_CHOOSING_NODE, new Object[]{connectedNodeIndex, indicatorString});
            }

            FragmentFinder.SearchStep newStep = new FragmentFinder.SearchStep();
            newStep.candidate = newNode;
            newStep.nodeIndex = connectedNodeIndex;
            newStep.kind = FragmentFinder.StepKind.FRAGMENT_DEPENDENCY;
            // Stores the next list position so that, if this step is undone, getStartIndex makes
            // the retry begin with the following candidate. Example: a choice at position 2 stores
            // 3.
            newStep.resumeIndex = connectedIndex + 1;
            return newStep;
        }

        // All candidates failed. completeNode throws by itself, after marking the node as skipped,
        // when its tree cannot be completed at all; otherwise it returns and the failure below
        // still backtracks.
        this.completeNode(dependentNode, groupMap, state);

        if (debugEnabled) {
            options.report(LogMessage.FRAGMENT_DEPENDENCY_BACKTRACKING, new Object[]{dependentNode.nodeIndex});
        }

        // Backtrack because we ran out of candidates!
        throw this.failure;
    }

    /**
     * No step, or a step of any other kind, restarts the list at 0; only a dependency step carries
     * a resumeIndex to continue from.
     */
    private int getStartIndex(FragmentFinder.SearchStep currentStep) {
        if (currentStep == null || currentStep.kind != FragmentFinder.StepKind.FRAGMENT_DEPENDENCY) {
            return 0;
        } else {
            return currentStep.resumeIndex;
        }
    }

    /** Collects the stack indices of all earlier dependent nodes of the rule of the given node; the list ends with -1. */
    private TIntArrayList findAllMatches(ResultNode rule, FragmentFinder.SearchState state) {
        // One visited set is shared by all calls, so each tree is returned once: findPreviousMatch
        // adds the path of every tree it checks when a rule node is given.
        HashSet<ResultNode> visited = new HashSet<ResultNode>();
        TIntArrayList results = new TIntArrayList();
        int lastStackIndex = state.stack.size();
        int stackIndex = lastStackIndex;
        // The final -1 is appended too, so the list always ends with -1, which advanceAlternative
        // reads as a fresh tree. Example: matches at stack indices 4 and 1 give [4, 1, -1].
        while (stackIndex != -1) {
            stackIndex = this.findPreviousMatch(state, rule, visited, stackIndex);
            results.add(stackIndex);
        }
        return results;
    }

    /** Walks the stack down from {@code currentIndex} and returns the index of the next incomplete dependent node, or -1. */
    private int findPreviousMatch(FragmentFinder.SearchState state, ResultNode node, Set<ResultNode> visited, int currentIndex) {
        Stack<FragmentFinder.SearchStep> stack = state.stack;
        ResultNode[] elements = state.elements;
        // With a node, only steps of the same rule match and its depth is the marker sought in
        // each tree; without one, any rule matches and no tree check is made.
        ConnectionGroup mappingGroup = node != null ? node.getRule() : null;
        int markerIndex = node != null ? node.getDepth() : -1;
        // Walks downward from the top; path keys put into visited make lower steps whose node lies
        // on an already handled path be skipped.
        for (int stackIndex = currentIndex - 1; stackIndex >= 0; --stackIndex) {
            FragmentFinder.SearchStep dependentNode = stack.get(stackIndex);
            ResultNode connectedRule = elements[dependentNode.nodeIndex];
            ConnectionGroup connectedGroup = connectedRule.getRule();
            if ((mappingGroup == null || mappingGroup == connectedGroup) && this.isCandidate(dependentNode.nodeIndex, state)) {
                // A negative depth is treated as a node without an id: it is reported and never
                // returned.
                if (connectedRule.getDepth() < 0) {
                    StringBuilder indicatorString = GraphPrinter.describe(connectedRule, false, false);
                    options.report(LogMessage.FRAGMENT_DEPENDENCY_FRAGMENT_WITHOUT_ID, new Object[]{indicatorString});
                } else {
                    // Lazily initialize the search tree root for this node
                    if (dependentNode.candidate == null) {
                        // Mutates the step: a multi-part step with no tree gets the root of its
                        // own tree here.
                        dependentNode.candidate = this.treeBuilder.getRoot(connectedRule);
                    }
                    if (dependentNode.candidate.isComplete()) {
                        // This sub-tree is fully resolved: mark all of its nodes as visited
                        SearchNode check = dependentNode.candidate;
                        while (check != null) {
                            visited.add(check.getKey());
                            check = check.getParent();
                        }
                    } else if (!visited.contains(connectedRule)) {
                        // Is this node part of a tree that already contains the searched node?
                        if (markerIndex != -1) {
                            // Every key on the path is added to visited even when the marker is
                            // absent, so the caller's next search skips other steps of this tree.
                            boolean inTree = false;
                            SearchNode checkTree = dependentNode.candidate;
                            while (checkTree != null) {
                                ResultNode check2 = checkTree.getKey();
                                // The match is by depth, not identity: any node on the path with
                                // the marker's depth counts.
                                if (check2.getDepth() == markerIndex) {
                                    inTree = true;
                                }
                                visited.add(check2);
                                checkTree = checkTree.getParent();
                            }
                            // Yes it is: ignore this node
                            if (inTree) continue;
                        }
                        // Without a marker the path is not added to visited here; checkBacktrack
                        // adds it itself after the call.
                        return stackIndex;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Unlike nextDependentNode, which returns one choice per call, this completes every incomplete
     * tree on the stack in one pass from the top down and pushes the steps that filled each one.
     */
    @Override
    public void pushDependentNode(FragmentFinder.SearchState state) throws FragmentFinder.BacktrackException {
        Stack<FragmentFinder.SearchStep> stack = state.stack;
        ResultNode[] elements = state.elements;
        HashSet<ResultNode> explored = new HashSet<ResultNode>();
        Map<ConnectionGroup, TIntObjectHashMap<TIntArrayList>> candidatesByGroup = state.candidatesByGroup;
        search_stack:
        for (int searchIndex = stack.size() - 1; searchIndex >= 0; --searchIndex) {
            FragmentFinder.SearchStep dependentNode;
            int connectedNodeIndex;
            ResultNode connectedRule;
            // Only multi-part nodes take part; all others are skipped.
            if (!this.isCandidate(connectedNodeIndex = (dependentNode = stack.get(searchIndex)).nodeIndex, state)) continue;
            if ((connectedRule = elements[connectedNodeIndex]).getDepth() >= 0) {
                // Lazily initialize the search tree root (same as findPreviousMatch)
                if (dependentNode.candidate == null) {
                    // A root created here is filled at once, without the complete or explored
                    // checks made for trees that already exist.
                    dependentNode.candidate = this.treeBuilder.getRoot(connectedRule);
                } else {
                    if (dependentNode.candidate.isComplete()) {
                        SearchNode check = dependentNode.candidate;
                        while (check != null) {
                            explored.add(check.getKey());
                            check = check.getParent();
                        }
                        continue;
                    }
                    // An incomplete step whose node lies on a tree completed earlier in this pass
                    // belongs to that tree and is skipped.
                    if (explored.contains(connectedRule)) continue;
                }
            } else {
                StringBuilder indicatorString = GraphPrinter.describe(connectedRule, false, false);
                options.report(LogMessage.FRAGMENT_DEPENDENCY_FRAGMENT_WITHOUT_ID, new Object[]{indicatorString});
                continue;
            }

            // Fill the missing nodes of this tree one by one; when a level cannot be filled,
            // go back to the previous level and try its next candidate.

            Stack<FragmentFinder.SearchStep> nextNodes = new Stack<FragmentFinder.SearchStep>();
            // nextNodes holds the chosen steps as a path: its top is the latest choice, and
            // popping it returns the tree to that choice's parent node.
            SearchNode tree = dependentNode.candidate;

            TIntObjectHashMap<TIntArrayList> groupMap = candidatesByGroup.get(connectedRule.getRule());
            // resumeIndex is where the current level starts in its candidate list: 0 for a level
            // entered fresh, the popped step's next position after an undo.
            int resumeIndex = 0;
            outer: while (!tree.isComplete()) {

                int missedRoleIndex = tree.getFirstMissing();
                TIntArrayList connectedNodes = groupMap.get(missedRoleIndex);
                // A null list means the role has no candidates, so the level fails at once.
                for (int connectedIndex = resumeIndex; connectedIndex < (connectedNodes != null ? connectedNodes.size() : 0); ++connectedIndex) {

                    int connectedNodeIndex2 = connectedNodes.getQuick(connectedIndex);
                    if (state.isBlocked(connectedNodeIndex2) || !this.graph.canSelect(connectedNodeIndex2, state)) {
                        continue;
                    }

                    SearchNode newNode = tree.getOrCreateChild(elements[connectedNodeIndex2]);
                    if (!newNode.isValid()) {
                        continue;
                    }

                    if (debugEnabled) {
                        StringBuilder indicatorString = GraphPrinter.describe(elements[connectedNodeIndex2], false, false);
                        options.report(LogMessage.FRAGMENT_DEPENDENCY_CHOOSING_NODE, new Object[]{connectedNodeIndex2, indicatorString});
                    }

                    FragmentFinder.SearchStep newStep = new FragmentFinder.SearchStep();
                    newStep.candidate = newNode;
                    newStep.nodeIndex = connectedNodeIndex2;
                    newStep.kind = FragmentFinder.StepKind.FRAGMENT_DEPENDENCY;
                    newStep.resumeIndex = connectedIndex + 1;
                    try {
                        // Checks the candidate against the whole search state before it is taken;
                        // a rejection only moves on to the next candidate.
                        this.validator.validate(newStep, state);
                    } catch (FragmentFinder.BacktrackException ignore) {
                        continue;
                    }
                    nextNodes.push(newStep);
                    tree = newNode;
                    // Descending: the new node's first missing role is the next level, and its
                    // candidates are tried from position 0.
                    resumeIndex = 0;
                    continue outer;
                }

                // No candidate fits and no choice is left to undo, so this tree cannot be
                // completed from the current state and the whole search backtracks.
                if (nextNodes.size() == 0) {
                    if (debugEnabled) {
                        options.trace(LogMessage.FRAGMENT_DEPENDENCY_BACKTRACKING_2);
                    }
                    throw this.failure;
                }

                // Undo the latest choice: the tree returns to its parent and that level is retried
                // from the position after the undone candidate. Example: a choice taken at
                // position 1 resumes at 2.
                FragmentFinder.SearchStep step = nextNodes.pop();
                tree = step.candidate.getParent();
                resumeIndex = step.resumeIndex;
            }

            // The tree is complete now: mark all of its nodes as explored
            while (tree != null) {
                // Every node of the finished path is marked so lower steps of the same tree are
                // skipped. The steps then added go above searchIndex, and since the loop moves
                // downward they are never visited again.
                explored.add(tree.getKey());
                tree = tree.getParent();
            }
            // Add all steps that completed this tree
            stack.addAll(nextNodes);
        }
    }


    /**
     * Forward check: fails the current state as soon as an incomplete tree has a missing role that
     * no candidate can fill, rather than waiting for nextDependentNode to run out of candidates.
     */
    @Override
    public void checkBacktrack(FragmentFinder.SearchState state) throws FragmentFinder.BacktrackException {
        Stack<FragmentFinder.SearchStep> stack = state.stack;
        HashSet<ResultNode> anchoredTrees = new HashSet<ResultNode>();
        TIntArrayList dependencies = null;
        int lastIndex = stack.size();
        int currentIndex = lastIndex;
        // Gathers one stack index per incomplete tree, from the top down; adding each returned
        // tree's path to anchoredTrees stops other steps of the same tree being returned.
        while (currentIndex != -1) {
            currentIndex = this.findPreviousMatch(state, null, anchoredTrees, currentIndex);
            // A -1 result ends the loop through the while condition.
            if (currentIndex == -1) continue;
            SearchNode dependentNode = stack.get(currentIndex).candidate;
            while (dependentNode != null) {
                anchoredTrees.add(dependentNode.getKey());
                dependentNode = dependentNode.getParent();
            }
            if (dependencies == null) {
                dependencies = new TIntArrayList();
            }
            dependencies.add(currentIndex);
        }
        // The list is created lazily, so null means no incomplete tree and nothing to check.
        if (dependencies == null) {
            return;
        }
        ResultNode[] elements = state.elements;
        Map<ConnectionGroup, TIntObjectHashMap<TIntArrayList>> candidatesByGroup = state.candidatesByGroup;
        int dependencyCount = dependencies.size();
        for (int i = 0; i < dependencyCount; ++i) {
            FragmentFinder.SearchStep dependentNode = stack.get(dependencies.getQuick(i));

            // Every missing role is checked here, not just the first, each against the tree's
            // current node.
            TIntArrayList missedRoles = dependentNode.candidate.getMissingIndices();
            ResultNode connectedRule = elements[dependentNode.nodeIndex];

            TIntObjectHashMap<TIntArrayList> groupMap = candidatesByGroup.get(connectedRule.getRule());
            int missedRoleCount = missedRoles.size();
            for (int missedRoleIndex2 = 0; missedRoleIndex2 < missedRoleCount; ++missedRoleIndex2) {
                int missedRoleIndex = missedRoles.getQuick(missedRoleIndex2);
                TIntArrayList connectedNodes = groupMap.get(missedRoleIndex);
                SearchNode tree = dependentNode.candidate;
                int connectedNodeCount = connectedNodes != null ? connectedNodes.size() : 0;
                boolean canFill = false;
                for (int connectedIndex = 0; connectedIndex < connectedNodeCount; ++connectedIndex) {
                    int connectedNodeIndex = connectedNodes.getQuick(connectedIndex);
                    // A role counts as fillable once one candidate is unblocked, selectable and
                    // gives a valid child; the remaining candidates are not examined.
                    if (!state.isBlocked(connectedNodeIndex) && this.graph.canSelect(connectedNodeIndex, state) && tree.getOrCreateChild(elements[connectedNodeIndex]).isValid()) {
                        canFill = true;
                        break;
                    }
                }

                // A missing role without any usable candidate: backtrack
                if (!canFill) {
                    // completeNode may throw first, after marking the node as skipped, if the tree
                    // cannot be completed even from its root.
                    this.completeNode(dependentNode, groupMap, state);
                    if (debugEnabled) {
                        StringBuilder indicatorString = GraphPrinter.describe(connectedRule, false, false);
                        options.report(LogMessage.FRAGMENT_DEPENDENCY_BACKTRACKING_3, new Object[]{indicatorString});
                    }
                    throw this.failure;
                }
            }
        }
    }

    /**
     * Checks from the tree's root, not the step's current node, whether any completion exists,
     * using only permanent skips and child validity, not the blocked or selectable state. The
     * root's mark caches an earlier success and is trusted only while hasCompletableChild still
     * finds a finished path. On success it returns normally and the caller still throws; on
     * failure it reports, calls markSkip for the node and throws itself.
     */
    private void completeNode(FragmentFinder.SearchStep currentStep, TIntObjectHashMap<TIntArrayList> missedRoleMap, FragmentFinder.SearchState state) throws FragmentFinder.BacktrackException {
        ResultNode root = state.elements[currentStep.nodeIndex];
        SearchNode tree = this.treeBuilder.getRoot(root);
        if (tree.isMarked() && this.hasCompletableChild(tree, state)) {
            return;
        }
        if (!this.canComplete(tree, missedRoleMap, state)) {
            if (debugEnabled) {
                StringBuilder indicator = GraphPrinter.describe(root, false, false);
                options.report(LogMessage.FRAGMENT_DEPENDENCY_NODE_NOT_COMPLETABLE, new Object[]{indicator});
            }
            state.markSkip(currentStep.nodeIndex, true);
            throw this.failure;
        }
        tree.setMarked(true);
    }

    private boolean hasCompletableChild(SearchNode node, FragmentFinder.SearchState state) {
        Iterator<SearchNode> it = node.getChildren().values().iterator();
        while (it.hasNext()) {
            SearchNode child = it.next();
            // Only existing children are searched; invalid children and those whose node is
            // permanently skipped are pruned.
            if (!child.isValid() || state.isPermanentlySkipped(child.getKey().getIndex())) continue;
            // getFirstMissing gives -1 when no role is missing, so this child completes the tree.
            if (child.getFirstMissing() == -1) {
                return true;
            }
            if (!this.hasCompletableChild(child, state)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns true if the tree can be completed by recursively trying all
     * candidates for the first missing index at each level.
     */
    private boolean canComplete(SearchNode node, TIntObjectHashMap<TIntArrayList> missedRoleMap, FragmentFinder.SearchState state) {
        ResultNode[] elements = state.elements;

        // Fills only the first missing role at each level and recurses, so the search is
        // depth-first and stops at the first full path.
        TIntArrayList candidates = missedRoleMap.get(node.getFirstMissing());

        // No candidate list for the role gives a count of 0 and so false.
        int MT = candidates != null ? candidates.size() : 0;
        for (int i = 0; i < MT; ++i) {
            int ci = candidates.getQuick(i);
            // Unlike the other searches, blocked or unselectable candidates are not excluded here,
            // only permanently skipped ones.
            if (state.isPermanentlySkipped(ci)) continue;
            SearchNode child = node.getOrCreateChild(elements[ci]);
            if (!child.isValid()) continue;
            if (child.getFirstMissing() == -1) {
                return true;
            }
            if (this.canComplete(child, missedRoleMap, state)) {
                return true;
            }
        }
        return false;
    }

    /** Called when the entire search is finished: links the nodes of each complete tree to a
     * selected root node and moves the collected bindings into that root's fragment. */
    @Override
    public void onFinish(FragmentFinder.SearchState state) {
        Stack<FragmentFinder.SearchStep> stack = state.stack;
        int stackSize = stack.size();
        for (int i = stackSize - 1; i >= 0; --i) {
            FragmentFinder.SearchStep dependentNode = stack.get(i);
            // Only steps holding a complete node are used; the path is read from that node up to
            // the tree's root.
            if (dependentNode.candidate == null || !dependentNode.candidate.isComplete()) continue;
            SearchNode tree = dependentNode.candidate;
            ArrayList<Binding> bindings = new ArrayList<Binding>();
            // Ends up as the topmost node of the tree
            SearchNode lastNode = tree;
            // The part count only sets the initial capacity of the two lists.
            int parts = tree.getKey().getRule().getPartCount();
            ArrayList<ResultNode> constraints = new ArrayList<ResultNode>(parts);
            ArrayList<ResultNode> attributes = new ArrayList<ResultNode>(parts);
            // Traverse from leaf to root
            while (tree != null) {
                Map<?, ? extends Binding> vars;
                // A matcher may have no bindings; null is skipped.
                if ((vars = tree.getMatcher().getBindings()) != null) {
                    bindings.addAll(vars.values());
                }
                // Terminal nodes add their fragment's bindings and those of each node reached
                // through their mappings, and become attributes; all other nodes become
                // constraints.
                if (tree.getKey().isTerminal()) {
                    ResultNode check = tree.getKey();
                    while (check != null) {
                        Chain cs = check.getFragment();
                        // The fragment is a linked chain; the bindings of every link in it are
                        // visited.
                        do {
                            if (cs.getBindingCount() > 0) {
                                Iterator<Binding> it = cs.bindingIterator();
                                while (it.hasNext()) {
                                    Binding binding = it.next();
                                    Expressible expr = binding.getExpression();
                                    if (expr instanceof Variable) {
                                        ValueType valueType = ((Variable) expr).getValueType();
                                        // Variables whose value type has the fragment handler are
                                        // left out, so fragment-typed variables are not copied to
                                        // the root.
                                        if (valueType != null && valueType.getFeatureHandler() == fragmentTypes.getFragmentHandler()) continue;
                                    }
                                    bindings.add(binding);
                                }
                            }
                        } while ((cs = cs.getNext()) != null);
                        Connection mapping = check.getMapping();
                        ResultNode tail = mapping.getTail();
                        ResultNode head = mapping.getHead();
                        // Follows the mapping to its head only while both ends exist; a missing
                        // end stops the walk.
                        check = tail != null && head != null ? head : null;
                    }
                    attributes.add(tree.getKey());
                } else {
                    constraints.add(tree.getKey());
                }
                // When the loop ends, lastNode holds the root of the path.
                lastNode = tree;
                tree = tree.getParent();
            }
            ResultNode selectedRoot = null;
            int constraintCount = constraints.size();
            // Constraints are in leaf-to-root order, so scanning from the end prefers the
            // non-appender nearest the root. Example: constraints [A, B, C] with C an appender
            // select B.
            if (constraintCount > 0) {
                // Prefer the last non-appender node
                for (int j = constraintCount - 1; j >= 0; --j) {
                    ResultNode next = constraints.get(j);
                    if (next.getMapping().getGroup().isAppender()) continue;
                    selectedRoot = next;
                    break;
                }
                // All constraints are appenders: falls back to the one nearest the leaf and
                // reports it.
                if (selectedRoot == null) {
                    selectedRoot = constraints.get(0);
                    options.report(LogMessage.ONLY_APPENDER_MATCHES_AVAILABLE, new Object[]{selectedRoot.getMapping().getGroup()});
                }
                // Every other node of the path, constraint or attribute, is linked to the chosen
                // root.
                for (ResultNode next : constraints) {
                    if (next == selectedRoot) continue;
                    selectedRoot.addLink(next);
                }
                for (ResultNode next : attributes) {
                    if (next == selectedRoot) continue;
                    selectedRoot.addLink(next);
                }
            } else {
                // Only terminal nodes: use the node of the enclosing choice point
                for (FragmentFinder.SearchStep step2 : stack) {
                    // Finds the step holding the path's root; the parent of its choice point gives
                    // the root node. The first such step ends the scan even when it has no usable
                    // parent.
                    if (step2.candidate != lastNode) continue;
                    if (step2.choicePoint != null) {
                        ChoicePoint parent = step2.choicePoint.getParent();
                        if (parent != null) {
                            int parentNodeIndex = parent.getNodeIndex();
                            selectedRoot = state.elements[parentNodeIndex];
                        }
                    }
                    break;
                }
                if (selectedRoot == null) {
                    // No choice point parent: the bindings go into a new node with an empty chain,
                    // reported as an empty match. No links are added in this branch.
                    selectedRoot = new ResultNode();
                    selectedRoot.setFragment(new Chain());
                    ConnectionGroup group = dependentNode.candidate.getKey().getMapping().getGroup();
                    options.report(LogMessage.ONLY_EMPTY_MATCHES, new Object[]{group});
                }
            }
            // All collected bindings, from matchers and terminal fragments, end up in the selected
            // root's fragment.
            Chain fragment = selectedRoot.getFragment();
            for (Binding b : bindings) {
                fragment.addBinding(b);
            }
        }
    }

    /**
     * Only nodes whose rule has more than one part are handled by this strategy; a rule with one
     * part, or no rule, gives false.
     */
    @Override
    public boolean isCandidate(int nodeIndex, FragmentFinder.SearchState state) {
        ResultNode node = state.elements[nodeIndex];
        if (node.getRule() == null) {
            return false;
        }
        return node.getRule().getPartCount() > 1;
    }

    @Override
    public void collectDependencies(FragmentFinder.SearchStep currentStep, FragmentFinder.SearchState state) {
        // Steps this strategy created are left alone, as are single-part nodes.
        if (currentStep.kind == FragmentFinder.StepKind.FRAGMENT_DEPENDENCY) {
            return;
        }
        if (!this.isCandidate(currentStep.nodeIndex, state)) {
            return;
        }
        // Alternatives list the nearest earlier incomplete tree of the same rule first and a fresh
        // tree last; the first one that accepts the node is taken.
        currentStep.alternatives = this.findAllMatches(state.elements[currentStep.nodeIndex], state);
        this.advanceAlternative(0, currentStep, state);
    }

    /** Returns true if there are stored alternatives that have not been tried yet. */
    public boolean hasMoreAlternatives(FragmentFinder.SearchStep step, FragmentFinder.SearchState state) {
        // A step without alternatives, or whose node is now blocked, has none left. Example:
        // alternatives [3, -1] at index 0 give 1 < 2, true; at index 1, false.
        if (step == null || step.alternatives == null) {
            return false;
        }
        if (state.isBlocked(step.nodeIndex)) {
            return false;
        }
        return step.alternativeIndex + 1 < step.alternatives.size();
    }

    /**
     * Tries alternatives from startIndex until one accepts the node and records its position in
     * alternativeIndex. Because the list always ends with -1, which always succeeds, it returns
     * true whenever startIndex is within the list; the IllegalStateException is reached only when
     * startIndex is at or past the end.
     */
    public boolean advanceAlternative(int startIndex, FragmentFinder.SearchStep step, FragmentFinder.SearchState state) {
        ResultNode node = state.elements[step.nodeIndex];
        int MT = step.alternatives.size();
        int ai = startIndex;
        while (ai < MT) {
            int parentIndex = step.alternatives.getQuick(ai);
            // -1 means: start a fresh tree for this node
            if (parentIndex == -1) {
                step.candidate = this.treeBuilder.getRoot(node);
                step.alternativeIndex = ai;
                return true;
            }

            // Otherwise add this node to the tree of the earlier dependent node.
            SearchNode tree = state.stack.get(parentIndex).candidate;
            // The node joins the earlier step's tree as a child of that step's current node; an
            // invalid child rejects this tree and the next alternative is tried.
            SearchNode child = tree.getOrCreateChild(node);
            if (child.isValid()) {
                step.candidate = child;
                step.alternativeIndex = ai;
                return true;
            }
            ++ai;
        }
        throw new IllegalStateException();
    }
}
