package com.velmetia.obf.backtrack;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.backtrack.FragmentFinder.BacktrackException;
import com.velmetia.obf.backtrack.FragmentFinder.Choice;
import com.velmetia.obf.backtrack.FragmentFinder.SearchState;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.reporting.ErrorReporter;

public abstract class BaseSearchStrategy extends SearchStrategy {
	/**
	 * One exception per instance, reused for every failure. Callers set popCount on it right
	 * before throwing.
	 */
	protected final BacktrackException failure = new BacktrackException(getClass().getSimpleName() + " hurt", true);
	// shortcuts for valid return values of compatible
	protected static final byte NEG_SENTINEL = Byte.MIN_VALUE;
	protected static final byte POS_SENTINEL = Byte.MAX_VALUE;

	public BaseSearchStrategy(FragmentFinder searcher, ErrorReporter reporter) {
		super(searcher, reporter);
	}

	/**
	 * Walks up parent nodes until a mapping with an included root is found. Returns null when a
	 * node lacks a parent or predecessor first.
	 */
	protected final ParseNode resolveAnswer(ResultNode node) {
		ParseNode answer = node.getMapping();

		if (answer.getIncludedRootNode() != null) {
			return answer;
		}

		ResultNode parent = answer.getParentNode();

		// without an included root, fall back to the parent node's mapping
		if (parent != null && answer.getPredecessorNode() != null) {
			return resolveAnswer(parent);
		}

		return null;
	}

	@Override
	public void undo(Choice choice, SearchState state) {
		/* Assume nothing is reversible by default */
	}

	@Override
	public void onConflict(int index, SearchState state) {
		/* Assume no useful information by default */
	}
}
