/*
 * Contract for locating literal rules in a text source: findAll lists matches from an offset, and
 * matchAt tries one position, returning the possible matches there.
 */
package com.velmetia.regex.search;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.source.TextSource;

import java.util.List;

public interface Searcher {
	List<LiteralElement> findAll(TextSource source, Literal rule, int offset, boolean checkForLeadingText, boolean allowSubstring);
	/**
	 * matches ONE (the first complete) literal
	 */
	LiteralElement[] matchAt(Literal rule, int position, TextSource source, boolean skipLeadingText, boolean anchored
			, boolean skipLeadingWhitespace, boolean requireNonEmpty);
}
