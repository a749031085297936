/*
 * Builds a character-driven automaton from grammar sequences and uses it to match source text into
 * a tree of elements. generate walks the successors of a reference symbol, normalizes each grammar
 * sequence once (merging children with equal matchers, numbering positions, rejecting sequences
 * that cannot reach an end) and creates labelled states and transitions, deferring node expansions
 * through a pending queue in which newly produced work runs before older work. Labels are cached
 * per symbol and position, and a state that would hold two positions of the same symbol is
 * redirected to a compatible state or split into a copy. runMatch feeds the source characters from
 * the sequence's depth through the transition tables, keeps a SearchState tree of candidate symbol
 * matches, prunes branches with no successor, and finally applies the surviving tree to the
 * sequence to add terminal and literal elements. A TemplateLoader owner is linked both ways
 * through setOwner.
 */
package com.velmetia.obf.automaton;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Reference;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.automaton.State.Label;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.config.TemplateLoader;
import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.matcher.AbstractMatcher;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.successor.SuccessorCollector;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * Generation state lives in instance fields shared by generate and its helpers, while each
 * runMatch call keeps its matching progress in a fresh SearchState.
 */
public class StateMachine
{
    /**
     * Marker class used as a separate logging category for automaton generation, distinct from
     * cls, under which runMatch and the search nodes log.
     */
    static class LogCategory {}
    
    /**
     * Supplies the successor fragment sequences that expandState turns into transitions.
     */
    private final SuccessorCollector tokenizerCache = new SuccessorCollector();
    /**
     * Root of the automaton; generate puts position 0 of each reference on it, and runMatch starts
     * every run here, seeding candidates from its position-0 labels.
     */
    final State initialState = new State("initial"); //$NON-NLS-1$

    /**
     * Per-run bookkeeping for runMatch: a tree of candidate matches under rootNode plus two maps
     * keyed by symbol, one for nodes live at the current character and one for nodes collected for
     * the next, which runMatch swaps after each character.
     */
    class SearchState
    {
        /**
         * One candidate occurrence of a symbol in the input; the text of its symbol runs from its
         * own startPosition to the startPosition of a child, which is how recordElement measures a
         * span.
         */
        class SearchNode
        {
            final SearchNode parent;
            /**
             * Live continuations only; pruned ones are moved to removedChildren so dump can still
             * show them.
             */
            final List<SearchNode> children = new ArrayList<SearchNode>(2);
            
            final TreeNode symbol;
            /**
             * Optional fragment whose supplements apply runs on this node's result; set by the
             * FragmentSequence constructor.
             */
            FragmentSequence<?> action;
            /**
             * Read only by dump, which prints it and its target when it is non-null.
             */
            Transition2 transition;
            /**
             * Set by prune; a removed node's apply returns null at once.
             */
            boolean removed;
            /**
             * Input index where this node's symbol begins; it is the span start for this node and
             * the span end for its parent.
             */
            int startPosition;
            
            /**
             * Takes the symbol from the fragment's definition and keeps the fragment as the action
             * run during apply.
             */
            public SearchNode(SearchNode parent, FragmentSequence<?> action)
            {
                this(parent, action.getDefinition());
                this.action = action;
            }
            
            /**
             * Registers itself with the parent while being constructed, so creating a node is
             * enough to place it in the tree that apply and prune walk.
             */
            public SearchNode(SearchNode parent, TreeNode symbol)
            {
                this.parent = parent;
                this.symbol = symbol;

                if (parent != null)
                    parent.children.add(this);
            }

            /**
             * Builds the result subtree for this candidate under sequence and returns it, or
             * returns null when the node is removed, its action fails, or it has children and the
             * result reports no child after they are applied. The parent's element is recorded
             * first, so it precedes whatever this node's action and children add.
             */
            public com.velmetia.obf.cfg.TreeNode apply(com.velmetia.obf.cfg.TreeNode sequence, WalkContext context) throws MatchException
            {
                if (removed)
                    return null;
                // The new node starts at the same depth as sequence and points back to it as
                // parent.
                com.velmetia.obf.cfg.TreeNode result = new com.velmetia.obf.cfg.TreeNode();
                result.setDepth(sequence.getDepth());
                result.setParent(sequence);
                // The root has no parent, so nothing is recorded for it; for every other node the
                // parent's symbol text ends where this node starts.
                if (parent != null)
                    parent.recordElement(context, result, startPosition);
                if (action != null)
                {
                    try
                    {
                        // The supplements may hand back a different tree node, and that returned
                        // state is what children attach to and what is returned.
                        result = AbstractMatcher.runSupplements(
                            action, null, result.getLast(), result, context).getState();
                    }
                    catch (MatchException e)
                    {
                        // A failing action drops only this branch; the exception is not passed on,
                        // so sibling branches still apply.
                        result.setReadOnly(false);
                        return null;
                    }
                }
                // A leaf node is kept even when empty; a node with children survives only if
                // result reports at least one child after all of them have been applied.
                if (children.size() > 0)
                {
                    // Return values are ignored; each child works on result directly.
                    for (SearchNode child :children)
                        child.apply(result, context);
                    if (result.getChildCount() == 0)
                    {
                        result.setReadOnly(false);
                        return null;
                    }
                }
                return result;
            }

            /**
             * Adds one element for this node's symbol spanning startPosition up to nextmatch: a
             * Variable becomes a TerminalElement holding the matched text, and a TextNode becomes
             * a LiteralElement holding only position and length. Any other symbol, including the
             * root's null, adds nothing. Example: startPosition 4 and nextmatch 9 give the five
             * characters at indexes 4 to 8, or a literal of length 5.
             */
            private void recordElement(WalkContext context, com.velmetia.obf.cfg.TreeNode sequence, int nextmatch)
                    throws MatchException
            {
                if (symbol instanceof Variable)
                {
                    final TerminalElement el = new TerminalElement();
                    el.setSymbol(symbol);
                    el.setByMatcher(true);
                    el.setPosition(startPosition);
                    final StringValue str = new StringValue(context.getSource().getContent()
                        .substring(startPosition, nextmatch));
                    el.setValue(str);
                    // Each new element is chained to the element that was last in sequence before
                    // it is appended.
                    el.setNext(sequence.getLast());
                    sequence.add(el);
                    // Runs after the element is added, so the reverse evaluators see a sequence
                    // that already contains it.
                    ReversePlugin.getInstance().getReverseEvaluators()
                        .processStatement(sequence, (Variable)symbol, null, str, context, false);
                }
                else if (symbol instanceof TextNode)
                {
                    final LiteralElement le = new LiteralElement();
                    le.setSymbol(symbol);
                    le.setPosition(startPosition);
                    le.setLength(nextmatch - startPosition);
                    le.setNext(sequence.getLast());
                    sequence.add(le);
                }
            }

            /**
             * Children cut off by prune, kept only so dump can print the discarded part of the
             * tree.
             */
            private List<SearchNode> removedChildren = new ArrayList<SearchState.SearchNode>();
            /**
             * Marks this node removed and detaches it when the parent has other children or is
             * still active for the next step; otherwise the parent is pruned as well, so a dead
             * end removes the whole chain that only led to it. Nodes left attached on the way up,
             * and a lone child of the root, stay in children but flagged removed, which makes
             * apply return null for them.
             */
            public void prune()
            {
                removed = true;
                if (parent != null)
                {
                    // activeNodes is the enclosing SearchState's map, which runMatch has already
                    // switched to the set for the next character before it prunes.
                    final Set<SearchNode> nextSet = activeNodes.get(parent.symbol);
                    if (parent.children.size() > 1 || nextSet != null && nextSet.contains(parent))
                    {
                        parent.children.remove(this);
                        parent.removedChildren.add(this);
                    }
                    else if (parent.parent != null) // remove unreferenced parents recursively
                        parent.prune();
                }
                else
                {
                    // Pruning the root moves all its children aside, so nothing under it is
                    // applied later.
                    removedChildren.addAll(children);
                    children.clear();
                }
            }
            
            /**
             * Logs this subtree at debug level, live children first and then pruned ones. A true
             * second argument makes this node's children indent with a bar instead of spaces, and
             * each child receives whether more siblings follow it.
             */
            public void dump(String indent, boolean lastnode)
            {
                final StringBuilder bld = new StringBuilder();
                bld.append(indent).append("\\-");
                // A null symbol marks the root when there is no parent, and otherwise a node
                // standing for the end of a template.
                if (symbol != null)
                {
                    bld.append(symbol);
                    if (removed)
                        bld.append(" - removed (was created ");
                }
                else
                    if (parent == null)
                        bld.append("Template Path Tree");
                    else
                        bld.append("End of Template");
                if (transition != null)
                    bld.append(" by ").append(transition).append(" to ").append(transition.getTarget());
                if (LoggerRegistry.getInstance().isEnabledFor(cls, Level.DEBUG))
                    LoggerRegistry.getInstance().debug(cls, bld.toString());
                for (Iterator<SearchNode> it = children.iterator(); it.hasNext();)
                {
                    final SearchNode node = it.next();
                    if (LoggerRegistry.getInstance().isEnabledFor(cls, Level.DEBUG))
                        node.dump(indent + (lastnode ? "| " : "  "), it.hasNext()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                for (Iterator<SearchNode> it = removedChildren.iterator(); it.hasNext();)
                {
                    final SearchNode node = it.next();
                    if (LoggerRegistry.getInstance().isEnabledFor(cls, Level.DEBUG))
                        node.dump(indent + (lastnode ? "| " : "  "), it.hasNext()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        
        /**
         * Nodes able to continue at the current character, grouped by symbol; insertion order
         * keeps logging and pruning in creation order.
         */
        Map<TreeNode, Set<SearchNode>> activeNodes = new LinkedHashMap<TreeNode, Set<SearchNode>>();
        /**
         * Filled through addNext during a step; runMatch swaps it into activeNodes afterwards and
         * reuses the old map, cleared, as the next nextNodes.
         */
        Map<TreeNode, Set<SearchNode>> nextNodes = new LinkedHashMap<TreeNode, Set<SearchNode>>();
        /**
         * Parentless node with no symbol; the first-position candidates hang below it, and
         * runMatch applies the whole match from here.
         */
        final SearchNode rootNode = new SearchNode(null, (TreeNode)null);
        /**
         * Index of the character being handled, or the input length once the input is exhausted.
         */
        public int position;
        
        /**
         * Adds the node to the set for its symbol, creating the set on first use; adding the same
         * node twice has no effect.
         */
        public void addActive(SearchNode n)
        {
            Set<SearchNode> set = activeNodes.get(n.symbol);
            if (set == null)
            {
                set = new LinkedHashSet<SearchState.SearchNode>();
                activeNodes.put(n.symbol, set);
            }
            set.add(n);
        }

        /**
         * Same as addActive, but into the map for the next step.
         */
        public void addNext(SearchNode n)
        {
            Set<SearchNode> set = nextNodes.get(n.symbol);
            if (set == null)
            {
                set = new LinkedHashSet<SearchState.SearchNode>();
                nextNodes.put(n.symbol, set);
            }
            set.add(n);
        }
    }
    
    /**
     * Labels per symbol, indexed by sequence number, so labelFor returns the same Label object for
     * repeated requests of one pair.
     */
    private Map<TreeNode, List<Label>> successorCache = new LinkedHashMap<TreeNode, List<Label>>();
    
    /**
     * Log category for matching, as opposed to LogCategory for generation.
     */
    private static final Class<?> cls = StateMachine.class;
    /**
     * Runs the automaton over the source characters starting at sequence's depth, one transition
     * per character and character 0 once the input is used up, until a final state is reached.
     * Each transition's actions update the search tree, then candidates with no successor are
     * pruned. On failure the depth is set back to indexpos minus one, the sequence is invalidated
     * and null is returned; on success the surviving tree is applied to sequence. Every path
     * returns null, so results reach the caller only through sequence.
     */
    public TreeNode runMatch(com.velmetia.obf.cfg.TreeNode sequence, TreeNode node, WalkContext context)
    {
        LoggerRegistry.getInstance().info(cls, "Processing");
        final char[] chars = context.getSource().getChars();
        State state = initialState; int indexpos = sequence.getDepth();
        final SearchState tracker = new SearchState();
        // Only labels for the first position of a symbol start a candidate; each becomes a child
        // of the root and is active for the first character.
        for (Label l : state.getLabels())
            if (l.getIndex() == 0)
                tracker.addActive(tracker.new SearchNode(tracker.rootNode, l.getSymbol()));
        
        while (!state.isFinalState())
        {
            final char ch;
            // Past the end, character 0 is fed instead and the index is not advanced, so position
            // stays at the input length for every further step.
            if (indexpos < chars.length)
            {
                ch = chars[indexpos++];
                tracker.position = indexpos - 1;
            }
            else
            {
                ch = 0;
                tracker.position = indexpos;
            }
            
            // The character value itself indexes the state's transition table; an empty entry
            // means the input cannot continue from this state.
            final Transition2 transition = state.getTransitionTable()[ch];
            if (transition == null)
            {
                // Example: failing on the character at index 7 leaves indexpos at 8 and sets depth
                // to 7.
                sequence.setDepth(indexpos - 1);
                sequence.invalidate();
                LoggerRegistry.getInstance().info(cls, "SM Failed (no transition for '" + ch + "'):"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                if (LoggerRegistry.getInstance().isEnabledFor(cls, Level.DEBUG))
                 tracker.rootNode.dump("", false);
                return null;
            }
            
            if (LoggerRegistry.getInstance().isEnabledFor(cls, Level.DEBUG))
            {
                for (TreeNode n : tracker.activeNodes.keySet())
                    LoggerRegistry.getInstance().debug(cls, "Active node: " + n); //$NON-NLS-1$
                LoggerRegistry.getInstance().info(cls, ch + " -> " + transition);
                LoggerRegistry.getInstance().debug(cls, " from " + transition.getOwner()); //$NON-NLS-1$
                LoggerRegistry.getInstance().debug(cls, "   to " + transition.getTarget()); //$NON-NLS-1$
            }
            
            // Actions run before the maps are swapped below, so whatever is in nextNodes when they
            // finish is what stays active.
            for (Transition action : transition.getActions())
               action.apply(tracker);
            
            // advance to target node
            state = transition.getTarget();
            
            // eliminate ending sequences & switch active set
            final Map<TreeNode, Set<SearchState.SearchNode>> nodesToTest = tracker.activeNodes;
            // After the swap the old active map is checked: a node without children that did not
            // carry over into the new active set has no way forward and is pruned.
            tracker.activeNodes = tracker.nextNodes;
            for (Map.Entry<TreeNode, Set<SearchState.SearchNode>> entry : nodesToTest.entrySet())
            {
                for (SearchState.SearchNode n : entry.getValue())
                {
                    if (n.children.size() == 0)
                    {
                        final Set<SearchState.SearchNode> nextSet = tracker.activeNodes.get(entry.getKey());
                        // A childless node still present in the new active set has not ended, so
                        // it is kept.
                        if (nextSet != null && nextSet.contains(n))
                                continue;
                        
                        LoggerRegistry.getInstance().debug(cls, "no valid successor for " + n.symbol); //$NON-NLS-1$
                        n.dump("   ", false); //$NON-NLS-1$
                        n.prune();
                    }
                }
            }
            
            // The old map is emptied and reused as the next nextNodes, so the two maps alternate
            // from one character to the next.
            nodesToTest.clear();
            tracker.nextNodes = nodesToTest;
            // Every candidate was pruned or none was carried forward, so no match can succeed.
            if (tracker.activeNodes.isEmpty())
            {
                sequence.setDepth(indexpos - 1);
                sequence.invalidate();
                LoggerRegistry.getInstance().info(cls, "SM Failed (no active nodes):");
                if (LoggerRegistry.getInstance().isEnabledFor(cls, Level.DEBUG))
                 tracker.rootNode.dump("", false);
                return null;
            }
            
            // Once the input is exhausted the index no longer moves, so a zero transition into a
            // non-final state could repeat forever; this is treated as a broken automaton rather
            // than a failed match.
            if (ch == 0 && !state.isFinalState())
                throw new IllegalStateException("Misconfigured state machine!");
        }
        
        // Reaching a final state is not enough: pruning may have removed every candidate below the
        // root.
        if (tracker.rootNode.children.size() == 0)
        {
            sequence.setDepth(indexpos - 1);
            sequence.invalidate();
            LoggerRegistry.getInstance().info(cls, "SM Failed (no valid results): ");
            if (LoggerRegistry.getInstance().isEnabledFor(cls, Level.DEBUG))
                tracker.rootNode.dump("", false);
            return null;
        }
        
        // Depth now points just past the last character read; example: a match from depth 0 over
        // 12 characters plus the closing zero leaves depth 12.
        sequence.setDepth(indexpos);
        sequence.setSettings(null);
        LoggerRegistry.getInstance().info(cls, "SM Success");
        if (LoggerRegistry.getInstance().isEnabledFor(cls, Level.DEBUG))
         tracker.rootNode.dump("", false);
        
        // A MatchException while building the result only invalidates sequence; the depth set
        // above remains.
        try
        {
            tracker.rootNode.apply(sequence, context);
        }
        catch (final MatchException e)
        {
            sequence.invalidate();
        }
        return null;
    }
    
    /**
     * Builds the automaton for one reference: its position-0 label goes on the initial state, its
     * successors are expanded, and the deferred expansions are then drained. Synchronized on the
     * instance, so two generate calls never interleave their use of the shared queues and caches.
     */
    public synchronized void generate(Reference node)
    {
        initialState.addLabel(labelFor(node, 0));
        expandState(initialState, node, node, null);
        // Work that expandState deferred waits in pendingBuffer until it is moved into the queue
        // here.
        pendingQueue.addAll(pendingBuffer);
        pendingBuffer.clear();
        while (!pendingQueue.isEmpty())
            pendingQueue.remove(0).run();
        
        if (LoggerRegistry.getInstance().isEnabledFor(LogCategory.class, Level.DEBUG))
            dumpStates(initialState, new LinkedHashSet<State>(), " "); //$NON-NLS-1$
    }
        
    /**
     * Logs the state graph depth first; a state seen before is printed in parentheses and not
     * descended into, which keeps cycles in the graph from recursing forever.
     */
    private void dumpStates(State node, Set<State> printed, String indent)
    {
        String prefix = ""; String suffix = ""; //$NON-NLS-1$ //$NON-NLS-2$
        if (printed.contains(node))
        {
            prefix = "("; suffix = ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        LoggerRegistry.getInstance().debug(LogCategory.class, indent + "+" + prefix + node.toString() + suffix); //$NON-NLS-1$
        if (!printed.add(node)) return;

        // Copying into a set prints each distinct transition once, and null entries are removed.
        final Set<Transition2> children = new LinkedHashSet<Transition2>(node.getTargets());
        children.remove(null);
        for (Iterator<Transition2> it = children.iterator(); it.hasNext();)
        {
            final Transition2 path = it.next();
            if (path != null)
            {
                LoggerRegistry.getInstance().debug(LogCategory.class, indent + "\\-" + path);
                dumpStates(path.getTarget(), printed, indent + (it.hasNext() ? "| " : "  ")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
    
    /**
     * Turns every successor of symbol into transitions out of node. A successor whose definition
     * is the collector's empty node becomes an end transition; otherwise its grammar sequence is
     * normalized once, and then either its children are queued for expansion or, when the head
     * itself has a matcher, the head is queued. A null successor list is an error.
     */
    private void expandState(State node, TreeNode symbol, TreeNode fromNode, List<MacroInvocation> macros)
    {
        final ErrorReporter reporter = ErrorReporter.create();
        final List<FragmentSequence<?>> successors = tokenizerCache.collectSuccessors(symbol, null,
            true, true, true, true, true, macros, reporter);
        if (successors != null)
        {
            for (FragmentSequence<?> first : successors)
            {
                final TreeNode def = first.getDefinition();
                if (def != SuccessorCollector.emptyNode)
                {
                    if (LoggerRegistry.getInstance().isEnabledFor(LogCategory.class, Level.DEBUG))
                        LoggerRegistry.getInstance().debug(LogCategory.class, "Processing successor " + def + " from " + fromNode);
                    
                    final Node seq = first.getGrammar();
                    // A sequence that is already at its end adds nothing here.
                    if (seq instanceof EndNode)
                        continue;
                    else if (!seq.isFinal())
                    {
                        // Merging comes first so that depth numbering and the termination check
                        // see the merged children.
                        mergeDuplicates(seq);
                        assignDepth(seq);
                        checkTermination(seq);
                    }
                    if (seq.getMatcher() == null)
                        expandSequence(seq, def, node, fromNode, first, true, true);
                    else
                        enqueueExpansion(seq, def, node, fromNode, first, true);
                }
                else
                    addEndTransition(fromNode, node, first);
            }
        }
        else
        {
            throw new IllegalStateException("No successors found for node '" + symbol + '\'');
        }
    }
    
    /**
     * Verifies that every node reachable from start can reach an EndNode. A node succeeds once a
     * child is an EndNode or has already succeeded; a node that cannot yet succeed goes back to
     * the end of the queue. mincount is how many more failures are allowed before a full pass
     * without progress is assumed; any progress resets it to the queue size, and when it drops
     * below zero the nodes left are reported as non-terminating.
     */
    private void checkTermination(Node start)
    {
        final Queue<Node> nodes = new LinkedList<Node>();
        final Set<Node> checked = new LinkedHashSet<Node>();
        final Set<Node> succeeded = new LinkedHashSet<Node>();
        int mincount = 1;
        
        nodes.offer(start);
        checked.add(start);
        // Example: start has one child A whose only child is an EndNode; start fails once and is
        // requeued behind A, A succeeds, then start succeeds through A and the queue empties. If
        // A's only child were start instead, both fail in turn, mincount falls to -1 and the
        // exception is thrown.
        while (!nodes.isEmpty() && mincount >= 0)
        {
            final Node node = nodes.poll();
            final List<Node> children = node.getChildren();
            boolean found = false;
            for (int i = 0; i < children.size(); i++)
            {
                final Node child = children.get(i);
                if (child instanceof EndNode)
                {
                    found = true;
                }
                else if (succeeded.contains(child))
                    found = true;
                else if (checked.add(child))
                {
                    nodes.offer(child);
                    mincount = nodes.size();
                }
            }
            if (!found)
            {
                nodes.offer(node);
                mincount--;
            }
            else
            {
                if (succeeded.add(node))
                    mincount = nodes.size();
                checked.remove(node);
            }
        }
        if (!nodes.isEmpty())
            throw new IllegalStateException("Sequence does not terminate: " + start);
    }
    
    /**
     * Numbers the positions of a sequence: the head gets 0 when it has no matcher and 1 when it
     * has one, and the remaining nodes get consecutive numbers in depth-first order. Example: a
     * head with a matcher followed by a chain of two nodes gives 1, 2 and 3.
     */
    private void assignDepth(Node seq)
    {
        if (seq instanceof EndNode)
            return;
        if (seq.getMatcher() == null)
            seq.setIndex(0);
        else
            seq.setIndex(1);
        numberDepths(seq, seq.getIndex() + 1);
    }

    /**
     * Numbers each child whose index is still negative, then that child's subtree, and returns the
     * next free number; children already numbered through another parent keep their number, and
     * EndNodes are never numbered. A visited node with no children at all is rejected.
     */
    private int numberDepths(Node seq, int depth)
    {
        final List<Node> children = seq.getChildren();
        for (Node child : children)
        {
            if (child.getIndex() < 0 && !(child instanceof EndNode))
            {
                child.setIndex(depth++);
                depth = numberDepths(child, depth);
            }
        }
        if (seq.getChildren().size() == 0)
            throw new IllegalStateException("Sequence terminated unexpectedly!");
        return depth;
    }

    /**
     * Walks the sequence once, using the final flag as a visited mark, and among each node's
     * children keeps only the first non-final child for each matcher; the children of a later
     * duplicate are appended to the kept one and the scan restarts with an empty map. Example:
     * children A(m), B(n), C(m) leave A and B, with C's children added to A.
     */
    private void mergeDuplicates(Node seq)
    {
        if (seq.isFinal())
            return;
        
        seq.setFinal(true);
        final List<Node> children = seq.getChildren();
        if (children.size() > 1)
        {
            final Map<Object, Node> matchers = new LinkedHashMap<Object, Node>();
            for (Iterator<Node> it = children.iterator(); it.hasNext();)
            {
                final Node child = it.next();
                if (child.isFinal() || child.getMatcher() == null) continue;
                
                final Node existing = matchers.get(child.getMatcher());
                if (existing == null)
                    matchers.put(child.getMatcher(), child);
                else
                {
                    it.remove();
                    // When the same node object is listed twice, the repeat is only removed;
                    // nothing is merged.
                    if (existing != child)
                    {
                        existing.getChildren().addAll(child.getChildren());
                        matchers.clear();
                        it = children.iterator();
                    }
                }
            }
        }
        // Recursion runs after merging, so merged children are visited with their combined
        // successors; nodes already final stop it.
        for (int i = 0; i < children.size(); i++)
            mergeDuplicates(children.get(i));
    }
    
    /**
     * Completes a transition for position sequence.getIndex() of symbol: a mapping action is
     * attached when it was reached from another node and a final action when fromChild is the
     * symbol itself, the target is resolved so it does not mix positions of the symbol, and
     * generation continues from the target only if that state did not already carry this label,
     * which keeps generation from revisiting a state for the same label.
     */
    public void configureTransition(Transition2 transition, TreeNode symbol, Node sequence,
            TreeNode fromChild, FragmentSequence<?> action)
    {   
        if (LoggerRegistry.getInstance().isEnabledFor(LogCategory.class, Level.DEBUG))
        {
            LoggerRegistry.getInstance().debug(LogCategory.class, "Configure " + transition + " from node " + fromChild); //$NON-NLS-1$ //$NON-NLS-2$
            LoggerRegistry.getInstance().debug(LogCategory.class, "     from " + transition.getOwner()); //$NON-NLS-1$
            LoggerRegistry.getInstance().debug(LogCategory.class, "       to " + transition.getTarget()); //$NON-NLS-1$
        }
        
        final State target = transition.getTarget();
        
        // The new action objects are not stored here; each receives the transition in its
        // constructor.
        if (fromChild != symbol)
            new MappingTransition(transition, fromChild, action);
        else
            new FinalTransition(transition, symbol);
        
        final State newTarget = splitTarget(transition, symbol, sequence.getIndex(), target);
        // Expansion here runs immediately, not queued, with flag false, so an EndNode reached
        // later continues with the symbol's following node.
        if (newTarget.addLabel(labelFor(symbol, sequence.getIndex())))
            expandSequence(sequence, symbol, newTarget, symbol, action, false, false);
        else if (LoggerRegistry.getInstance().isEnabledFor(LogCategory.class, Level.DEBUG))
            LoggerRegistry.getInstance().debug(LogCategory.class, "Stop generating path: " + newTarget + " already contains " +
                    labelFor(symbol, sequence.getIndex()) + " (from " + transition + ")");
    }

    /**
     * Keeps a target state from holding two different positions of the same symbol. If target
     * already has a label for symbol at another index, the transition is redirected to a state
     * labelled with nodeIndex that has no such conflict, or, when none exists, to a copy of target
     * stripped of every conflicting label and of final actions for symbol. Without a conflict
     * target is returned unchanged.
     */
    private State splitTarget(Transition2 transition, TreeNode symbol, int nodeIndex, State target)
    {
        final Label existingLabel = findLabel(symbol, nodeIndex, target);
        if (existingLabel != null)
        {
            // find alternative target for same symbol
            final State other = findSharedTarget(symbol, nodeIndex);
            if (other == null)
            {
                // split state
                final State newTarget = target.copy();
                newTarget.getLabels().remove(existingLabel);
                // A label also lists the states it is on, so that link is removed together with
                // the label.
                existingLabel.getStates().remove(newTarget);
                
                // remove completed sequences of this symbol from the split state
                for (Transition2 trans : newTarget.getTransitionTable())
                {
                    if (trans == null) continue;
                    for (Iterator<Transition> it = trans.getActions().iterator(); it.hasNext();)
                    {
                        final Transition action = it.next();
                        if (action instanceof FinalTransition && ((FinalTransition)action).getSymbol() == symbol)
                            it.remove();
                    }
                }
                
                // existingLabel was only the first conflict found; the loop removes every other
                // label for symbol with a different index until none remains.
                Label label = null;
                do
                {
                    label = findLabel(symbol, nodeIndex, newTarget);
                    if (label != null)
                    {
                        newTarget.getLabels().remove(label);
                        label.getStates().remove(newTarget);
                    }
                }
                while (label != null);
                
                target = newTarget;
                if (LoggerRegistry.getInstance().isEnabledFor(LogCategory.class, Level.DEBUG))
                    LoggerRegistry.getInstance().debug(LogCategory.class, "split " + target + " from " + transition.getTarget());
            }
            else
            {
                target = other;
                if (LoggerRegistry.getInstance().isEnabledFor(LogCategory.class, Level.DEBUG))
                    LoggerRegistry.getInstance().debug(LogCategory.class, "using alternative target state " + target + " instead of " + transition.getTarget() + " for " + transition);
            }
            
            transition.setTarget(target);
        }
        
        return target;
    }

    /**
     * A deferred expandNode call with its arguments captured.
     */
    class PendingConfigure
    {
        Node sourceNode;
        TreeNode symbol;
        State targetState;
        TreeNode fromNode;
        FragmentSequence<?> action;
        boolean flag;
        
        public PendingConfigure(Node sourceNode, TreeNode symbol, State targetState,
            TreeNode fromNode, FragmentSequence<?> action, boolean flag)
        {
            this.sourceNode = sourceNode;
            this.symbol = symbol;
            this.targetState = targetState;
            this.fromNode = fromNode;
            this.action = action;
            this.flag = flag;
        }
        
        /**
         * Runs the deferred expansion, then moves whatever it buffered to the head of the queue in
         * buffered order, so generation proceeds depth first.
         */
        public void run()
        {
            expandNode(sourceNode, symbol, targetState, fromNode, action, flag);
            pendingQueue.addAll(0, pendingBuffer);
            pendingBuffer.clear();
        }
    }
    
    /**
     * pendingQueue holds work still to run; pendingBuffer collects work added during one step so
     * it can be inserted as a block.
     */
    private final List<PendingConfigure> pendingQueue = new LinkedList<PendingConfigure>();
    private final List<PendingConfigure> pendingBuffer = new LinkedList<PendingConfigure>();

    /**
     * Defers an expandNode call; it reaches the queue only when generate or a running item moves
     * the buffer over.
     */
    void enqueueExpansion(Node sourceNode, TreeNode symbol, State targetState,
            TreeNode fromChild, FragmentSequence<?> action, boolean flag)
    {
        pendingBuffer.add(new PendingConfigure(sourceNode, symbol, targetState, fromChild, action, flag));
    }
    
    /**
     * Expands each child of sequence against targetState, now or deferred. flag passes down only
     * while sequence has no matcher, so every child of a node with a matcher gets false. A
     * sequence with no children is rejected.
     */
    void expandSequence(Node sequence, TreeNode symbol, State targetState,
            TreeNode fromChild, FragmentSequence<?> action, boolean flag, boolean enqueue)
    {
        final List<Node> children = sequence.getChildren();
        if (children.size() == 0)
            throw new IllegalStateException("Sequence terminated unexpectedly."); //$NON-NLS-1$
        
        for (Node s : children)
        {
            if (enqueue)
                enqueueExpansion(s, symbol, targetState, fromChild, action, flag && sequence.getMatcher() == null);
            else
                expandNode(s, symbol, targetState, fromChild, action, flag && sequence.getMatcher() == null);
        }
    }

    /**
     * An EndNode closes the symbol: with flag false generation continues with the symbol's next
     * node from targetState, passing the action's includes as macros, or adds an end transition
     * when there is no next node; with flag true nothing is added. Any other node is handed, with
     * the target state and action, to its matcher's applyTo.
     */
    private void expandNode(Node s, TreeNode symbol, State targetState,
        TreeNode fromChild, FragmentSequence<?> action, boolean flag)
    {
        if (s instanceof EndNode)
        {
            if (LoggerRegistry.getInstance().isEnabledFor(LogCategory.class, Level.DEBUG))
            {
                LoggerRegistry.getInstance().debug(LogCategory.class, "End of Sequence for " + symbol + " in " + targetState);
                LoggerRegistry.getInstance().debug(LogCategory.class, ""); //$NON-NLS-1$
                LoggerRegistry.getInstance().debug(LogCategory.class, ""); //$NON-NLS-1$
            }

            if (!flag)
            {
                // continue with the following symbol, or finalize the state if there is none
                final TreeNode next = symbol.findNextNode(null);
                if (next != null)
                {
                    expandState(targetState, next, symbol, action.getIncludes());
                }
                else
                    addEndTransition(symbol, targetState, null);
            }
        }
        else
        {
            if (LoggerRegistry.getInstance().isEnabledFor(LogCategory.class, Level.DEBUG))
                LoggerRegistry.getInstance().debug(LogCategory.class, "Configure " + labelFor(symbol, s.getIndex()) //$NON-NLS-1$
                        + " with " + s.getMatcher() + " from " + fromChild);
            s.getMatcher().applyTo(this, targetState, symbol, s, fromChild, action);
        }
    }

    /**
     * Shares one zero-character transition per state: the first call creates it with a fresh
     * target state and registers it under character 0, and each call adds a mapping for fromChild
     * and action to it. That entry is what runMatch follows once the input is exhausted.
     */
    private void addEndTransition(TreeNode fromChild, State targetState, FragmentSequence<?> action)
    {
        Transition2 end = targetState.getTransitionTable()[0]; 
        if (end == null)
        {
            end = new Transition2(targetState, null);
            end.setTarget(new State());
            end.registerChar((char)0, targetState.getTransitionTable());
        }
        new MappingTransition(end, fromChild, action);
    }

    /**
     * Builds a transition from predecessor and picks its target among states already labelled with
     * this symbol and position: none gives a new state, exactly one is checked for conflicts
     * through splitTarget, and several give the first without a conflicting label, or a new state.
     */
    public Transition2 createTransition(State predecessor, TreeNode symbol, int sequenceNo)
    {
        final Transition2 transition = new Transition2(predecessor, null);
        final Collection<State> states = labelFor(symbol, sequenceNo).getStates();
        State target;
        if (states.size() == 0)
            target = new State(null);
        else if (states.size() == 1)
            target = splitTarget(transition, symbol, sequenceNo, states.iterator().next());
        else
        {
            target = findSharedTarget(symbol, sequenceNo);
            if (target == null)
                target = new State(null);
        }
        
        transition.setTarget(target);
        return transition;
    }

    /**
     * Returns the first state carrying this label that has no label for symbol at another index,
     * or null when each of them has one.
     */
    private State findSharedTarget(TreeNode symbol, int sequenceNo)
    {
        State target = null;
        for (State nextState : labelFor(symbol, sequenceNo).getStates())
        {
            Label l = findLabel(symbol, sequenceNo, nextState);
            if (l == null)
            {
                target = nextState;
                break;
            }
        }
        return target;
    }

    /**
     * Finds a label for the same symbol object at a different index; a label with the same index
     * is not a conflict and is skipped.
     */
    private Label findLabel(TreeNode symbol, int sequenceNo, State state)
    {
        for (Label l : state.getLabels())
            if (l.getSymbol() == symbol && l.getIndex() != sequenceNo)
                return l;
        return null;
    }

    /**
     * Returns the single Label for node at sequenceNo, creating it on first request. The per-node
     * list is padded with nulls so the list index always equals the sequence number; example:
     * asking for 3 on an empty list adds three nulls and then the label, and a later request for 1
     * replaces the null at index 1.
     */
    Label labelFor(TreeNode node, int sequenceNo)
    {
        List<Label> labels = successorCache.get(node);
        if (labels == null)
        {
            labels = new ArrayList<Label>();
            successorCache.put(node, labels);
        }
        Label label;
        if (labels.size() > sequenceNo && labels.get(sequenceNo) != null)
            label = labels.get(sequenceNo);
        else
        {
            while (labels.size() < sequenceNo)
                labels.add(null);
            label = new Label(node, sequenceNo);
            // fill a padded gap in place so the list index matches the sequence number
            if (labels.size() > sequenceNo)
                labels.set(sequenceNo, label);
            else
                labels.add(label);
        }
        return label;
    }

    private TemplateLoader owner;
    
    /**
     * Keeps the two-way link with the loader: the old loader's validator is cleared and the new
     * loader's is set to this machine. Returns true only when the owner changed.
     */
    public boolean setOwner(TemplateLoader loader)
    {
        boolean modified = false;
        if (owner != loader)
        {
            final TemplateLoader oldOwner = owner;
            if (owner != null)
            {
                // owner is cleared before the old loader is told, so a setOwner(null) call coming
                // back from it finds nothing to change and returns false.
                owner = null;
                oldOwner.setValidator(null);
            }
            owner = loader;
            if (loader != null)
                loader.setValidator(this);
            modified = true;
        }
        return modified;
    }

    public TemplateLoader getOwner()
    {
        return owner;
    }

    /**
     * Same as setOwner(null), which also clears the current loader's validator.
     */
    public void clearOwner()
    {
        setOwner(null);
    }
}
