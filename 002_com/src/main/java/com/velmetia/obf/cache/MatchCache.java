package com.velmetia.obf.cache;

import com.velmetia.ast.TextNode;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.LiteralElement;

import java.util.List;

/**
 * Finds where the literal text of a template node occurs in a source text.
 */
public interface MatchCache {

	/**
	 * All occurrences of the rule's text from the given index on.
	 */
	List<LiteralElement> findMatches(TextSource textSource, TextNode rule, int fromIdx, boolean afterWhitespace, boolean atStart);

	/**
	 * The ways the rule's text matches at the given index, or null when it does not match there.
	 */
	LiteralElement[] matchAt(TextNode terminal, int idx, TextSource textSource, boolean skipWhiteBeforeFirst,
			boolean matchAllResultinLiteral, boolean skipWhitespaceFirst, boolean mayBeEmpty);
}
