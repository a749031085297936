package com.velmetia.delimiter;

import com.velmetia.obf.source.TextSource;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Finds the pairs of opening and closing delimiters in a source text. Pairs nest; a closing
 * delimiter without an opening one is ignored.
 */
public final class DelimiterParser {

	private static final DelimiterParser INSTANCE = new DelimiterParser();

	private DelimiterParser() {
	}

	public static DelimiterParser getInstance() {
		return INSTANCE;
	}

	public DelimiterIndex parse(TextSource source, String open, String close) {
		DelimiterIndex index = new DelimiterIndex();
		String content = source.getContent();
		Deque<Integer> pending = new ArrayDeque<Integer>();
		int i = 0;
		while (i < content.length()) {
			if (content.startsWith(open, i)) {
				pending.push(i);
				i += open.length();
			} else if (content.startsWith(close, i)) {
				if (!pending.isEmpty()) {
					index.addPair(pending.pop(), i + close.length());
				}
				i += close.length();
			} else {
				i++;
			}
		}
		return index;
	}
}
