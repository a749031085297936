/*
 * Exact-text searcher. findAll scans the content with String.indexOf and restarts one past each
 * hit, so overlapping hits are reported: "aa" in "aaa" yields positions 0 and 1. matchAt compares
 * only the first token's characters at the given position. Both methods ignore their boolean
 * flags.
 */
package com.velmetia.regex.search.impl;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.token.CharSequenceToken;
import com.velmetia.obf.token.Token;
import com.velmetia.regex.search.Searcher;

import java.util.ArrayList;
import java.util.List;

public class LiteralSearcher implements Searcher {
	public List<LiteralElement> findAll(TextSource source, Literal rule, int offset, boolean checkForLeadingText, boolean allowSubstring) {
		List<LiteralElement> result = new ArrayList<LiteralElement>();
		int pos = offset;
		while(true) {
			int nextPos = source.getContent().indexOf(rule.getLiteral(), pos);
			if(nextPos==-1) {
				break;
			}
			LiteralElement element = new LiteralElement();
			element.setRule(rule);
			element.setPosition(nextPos);
			element.setLiteralIndex(nextPos);
			element.setLength(rule.getLiteral().length());
			result.add(element);
			pos = nextPos+1;
		}
		return result;
	}
	@Override
	public LiteralElement[] matchAt(Literal rule, int position,
			TextSource source, boolean skipLeadingText, boolean anchored,
			boolean skipLeadingWhitespace, boolean requireNonEmpty) {
		char[] chars = source.getChars();
		Token first = rule.getFirstToken();
		// Only a character-sequence first token can be compared; any other kind throws.
		if(!(first instanceof CharSequenceToken)) {
			throw new IllegalStateException();
		}
		char[] rChars = ((CharSequenceToken)first).getChars();
		// Returns null when the text ends before the whole literal fits, so the loop below cannot
		// read past the array.
		if(chars.length<position+rChars.length) {
			return null;
		}
		
		int pos = position;
		for (char c : rChars) {
			if(c!=chars[pos++]) {
				return null;
			}
		}
		LiteralElement element = new LiteralElement();
		element.setRule(rule);
		element.setPosition(position);
		element.setLiteralIndex(position);
		element.setLength(pos-position);
		return new LiteralElement[] { element };
	}
}
