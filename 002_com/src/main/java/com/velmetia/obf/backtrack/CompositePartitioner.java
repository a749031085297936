/*
 * Runs two backtracking strategies behind one SearchStrategy. Every lifecycle call goes first to
 * the fragment-based primary, unless skipPrimary is set, and then to the dependency-based
 * secondary. Both delegates share one BacktrackReasoner. That reasoner also receives undo and
 * conflict events after them, and it alone receives onFinish. advance and tryExtend let the
 * primary decide first and fall back to the secondary only when the primary has nothing to offer.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.obf.backtrack.FragmentFinder.BacktrackException;
import com.velmetia.obf.backtrack.FragmentFinder.Choice;
import com.velmetia.obf.backtrack.FragmentFinder.SearchState;
import com.velmetia.obf.reporting.ErrorReporter;

public final class CompositePartitioner extends SearchStrategy {
    private final boolean skipPrimary;
    private final BacktrackReasoner rangeTracker;
    private final ScopeRegistry nodeTracker;
    private final FragmentDependencyBacktracker primary;
    private final DependencyBacktracker secondary;

    public CompositePartitioner(FragmentFinder searchEngine, boolean skipPrimary, ErrorReporter reporter) {
        super(searchEngine, reporter);
        this.skipPrimary = skipPrimary;
        // The range tracker is built before the two delegates because both take it in their
        // constructors, so they record into the same instance.
        this.rangeTracker = new BacktrackReasoner(searchEngine, reporter);
        this.nodeTracker = new ScopeRegistry(reporter);
        // The node tracker goes only to the primary; getNodeTracker exposes it even when
        // skipPrimary means the primary is never called.
        this.primary = new FragmentDependencyBacktracker(rangeTracker, nodeTracker, searchEngine, reporter);
        this.secondary = new DependencyBacktracker(rangeTracker, searchEngine, reporter);
    }

    @Override
    public void prepare(SearchState state) {
        if (!skipPrimary) primary.prepare(state);
        secondary.prepare(state);
    }

    @Override
    public Choice advance(Choice c, SearchState state) throws BacktrackException {
        if (!skipPrimary) {
            // A null result means the primary made no choice, so control falls through to the
            // secondary; any non-null choice wins and the secondary is not asked.
            Choice result = primary.advance(c, state);
            if (result != null) return result;
        }
        return secondary.advance(c, state);
    }

    @Override
    public void begin(SearchState state) throws BacktrackException {
        if (!skipPrimary) primary.begin(state);
        secondary.begin(state);
    }

    @Override
    public void verify(SearchState state) throws BacktrackException {
        if (!skipPrimary) primary.verify(state);
        secondary.verify(state);
    }

    @Override
    public void cleanup(SearchState state) {
        if (!skipPrimary) primary.cleanup(state);
        secondary.cleanup(state);
    }

    @Override
    public void loadCandidates(Choice c, SearchState state) {
        if (!skipPrimary) primary.loadCandidates(c, state);
        secondary.loadCandidates(c, state);
    }

    @Override
    public void onFinish(SearchState state) throws BacktrackException {
        // With no choices on the stack there is nothing to finish, and the range tracker is not
        // called.
        if (state.choiceStack.isEmpty()) {
            return;
        }
        // Neither delegate receives onFinish; only the shared tracker does.
        rangeTracker.onFinish(state);
    }

    public boolean tryExtend(Choice c, SearchState state) {
        // The primary is tried at one deeper depth, for example c.depth 2 asks for depth 3, while
        // the secondary is tried at c.level + 1. The method returns false only when neither
        // delegate has a candidate.
        if (!skipPrimary && primary.hasNextCandidate(c, state)) {
            int depth = c.depth + 1;
            return primary.advanceCandidate(depth, c, state);
        }
        if (secondary.hasAlternative(c, state)) {
            int level = c.level + 1;
            return secondary.findAlternative(level, c, state);
        }
        return false;
    }

    public ScopeRegistry getNodeTracker() {
        return nodeTracker;
    }

    @Override
    public void undo(Choice c, SearchState state) {
        if (!skipPrimary) primary.undo(c, state);
        secondary.undo(c, state);
        // The shared tracker is undone after both delegates, so they still see its state while
        // undoing their own.
        rangeTracker.undo(c, state);
    }

    @Override
    public void onConflict(int position, SearchState state) {
        if (!skipPrimary) primary.onConflict(position, state);
        secondary.onConflict(position, state);
        rangeTracker.onConflict(position, state);
    }
}
