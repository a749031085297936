/*
 * Forwards each call unchanged to one of three searchers chosen from the rule's connection group,
 * each created once and reused for every call.
 */
package com.velmetia.regex.search.impl;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.source.TextSource;
import com.velmetia.regex.search.Searcher;

import java.util.List;

public class SearcherDispatcher implements Searcher {

	private final SkippingSearcher defaultSearcher = new SkippingSearcher();
	private final LiteralSearcher literalSearcher = new LiteralSearcher();
	private final CommentAwareSearcher commentSearcher = new CommentAwareSearcher();

	@Override
	public List<LiteralElement> findAll(TextSource source, Literal rule,
			int offset, boolean checkForLeadingText, boolean allowSubstring) {

		
		return selectSearcher(rule).findAll(source, rule, offset,
				checkForLeadingText, allowSubstring);
	}

	@Override
	public LiteralElement[] matchAt(Literal rule, int position,
			TextSource source, boolean skipLeadingText, boolean anchored,
			boolean skipLeadingWhitespace, boolean requireNonEmpty) {
		return selectSearcher(rule).matchAt(rule, position, source,
				skipLeadingText, anchored, skipLeadingWhitespace,
				requireNonEmpty);
	}

	/**
	 * A group that is not literal-matching gets LiteralSearcher. A comment-aware group whose rule
	 * is comment-skipping gets CommentAwareSearcher. Every other rule, including a comment-aware
	 * group with a non-skipping rule, gets SkippingSearcher.
	 */
	private Searcher selectSearcher(Literal rule) {
		ConnectionGroup group = rule.getGroup();
		if(!group.isLiteralMatching()) {
			return this.literalSearcher;
		}
		if(group.isCommentAware()) {
			if(rule.isCommentSkipping()) {
				return this.commentSearcher;
			}
		}
		return this.defaultSearcher;
	}

}
