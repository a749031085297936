/*
 * Defines the hooks a search strategy offers the fragment finder. prepare, begin, advance, verify,
 * undo and onConflict must be supplied. Eligibility, candidate loading, cleanup and finishing
 * default to accepting everything or doing nothing. The debug flag is read once from the
 * reporter's SEARCH_TRACE category at construction.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.obf.backtrack.FragmentFinder.BacktrackException;
import com.velmetia.obf.backtrack.FragmentFinder.Choice;
import com.velmetia.obf.backtrack.FragmentFinder.SearchState;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;

public abstract class SearchStrategy {
	protected final ErrorReporter reporter;
	protected final boolean debugEnabled;
	protected final FragmentFinder searcher;

	public SearchStrategy(FragmentFinder searcher, ErrorReporter reporter) {
		this.searcher = searcher;
		this.reporter = reporter;
		this.debugEnabled = this.reporter.isEnabled(ErrorCode.ErrorCategory.SEARCH_TRACE);
	}

	public abstract void prepare(SearchState state);

	/**
	 * Every node is eligible unless a subclass narrows this.
	 */
	public boolean isEligible(final int index, SearchState state) {
		return true;
	}

	public void loadCandidates(Choice choice, SearchState state) {
		// no op default impl
	}

	public abstract void verify(SearchState state) throws BacktrackException;

	public abstract void begin(SearchState state) throws BacktrackException;

	public abstract Choice advance(Choice choice, SearchState state) throws BacktrackException;

	public void cleanup(SearchState state) {
		// no-op
	}

	public void onFinish(SearchState state) throws BacktrackException {
		// no-op
	}

	public abstract void undo(Choice choice, SearchState state);

	public abstract void onConflict(int index, SearchState state);
}
