/*
 * Matches one terminal against the text from the node's depth to some end, offering applyVariants
 * either every possible end or only the end of the source as candidates.
 */
package com.velmetia.obf.matcher;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.grammar.rule.RuleNode;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.TerminalElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches a suffix following a given terminal.
 */
public final class SuffixMatcher extends AbstractMatcher implements
		Matcher2 {

	private static final long serialVersionUID = 1L;
	private final boolean atEnd;

	public SuffixMatcher(boolean atEnd) {
		this.atEnd = atEnd;
	}

	
	@Override
	public boolean match(TerminalElement terminal, TreeNode node,
			WalkContext context) {

		final TextSource source = context.getSource();
		char[] chars = source.getChars();
		
		List<RuleNode> variants = new ArrayList<RuleNode>();
		int end = chars.length;
		int depth = node.getDepth();
		// Candidate ends run from depth through chars.length inclusive: a depth of 5 in 8
		// characters gives ends 5, 6, 7 and 8, the empty slice included.
		if (!atEnd) {
			// check all starting substrings
			for (int i = depth; i <= end; i++) {
					variants.add(new RuleNode(depth, i, null, null));
			}
		} else {
			variants.add(new RuleNode(depth, end, null, null));			
		}

		applyVariants(variants, depth, node, context, terminal);

		// Always returns false; the outcome is recorded on the node, which is either invalidated
		// or has its variants pushed.
		return false;
	}


}
