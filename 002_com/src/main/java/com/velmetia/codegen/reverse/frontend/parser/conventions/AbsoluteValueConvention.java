/*
 * Collects distinct literal words and turns them into a matcher: one word gives a
 * CharSequenceMatcher, and any other count gives a WordListMatcher. addWord fills the list without
 * duplicates, isEquivalentTo compares word sets by content, and describe renders the words for
 * display.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.CharSequenceMatcher;
import com.velmetia.grammar.matcher.WordListMatcher;
import com.velmetia.obf.ast.Template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AbsoluteValueConvention extends Convention implements ContentConvention {

	private static final long serialVersionUID = 1L;

	/**
	 * Words are stored as char arrays, so every comparison below converts them to String, because
	 * array equals only checks identity.
	 */
	private final List<char[]> words = new ArrayList();

	@Override
	public Component createComponent(Template template) {
		// With zero words the list branch is taken, which gives a WordListMatcher over an empty
		// list.
		return words.size() == 1 ? new CharSequenceMatcher(this.words.get(0), false) : new WordListMatcher(this.words);
	}

	public void addWord(String text) {
		// Linear scan: the loop adds the word and returns once the iterator runs out, and it exits
		// without adding at the first equal word. A null text throws NullPointerException.
		Iterator iterator = this.words.iterator();

		// only adds the word if it is not already contained
		char[] o;
		do {
			if (!iterator.hasNext()) {
				this.words.add(text.toCharArray());
				return;
			}

			o = (char[])iterator.next();
		} while(!text.equals(new String(o)));
	}

	@Override
	public boolean isEquivalentTo(Convention convention) {
		if (!super.isEquivalentTo(convention)) {
			return false;
		} else {
			AbsoluteValueConvention obj = (AbsoluteValueConvention)convention;
			int size = this.words.size();
			int otherSize = obj.words.size();
			if (size != otherSize) {
				return false;
			} else {
				// Order does not matter: ["a","b"] against ["b","a"] is equivalent, while
				// ["a","b"] against ["a","c"] fails at "c".
				Set set = new HashSet();
				Iterator iterator = this.words.iterator();

				while(iterator.hasNext()) {
					char[] word = (char[])iterator.next();
					set.add(new String(word));
				}

				Iterator it = obj.words.iterator();

				char[] arr;
				do {
					if (!it.hasNext()) {
						return true;
					}

					arr = (char[])it.next();
				} while(set.contains(new String(arr)));

				return false;
			}
		}
	}

	@Override
	public String describe() {
		// Words "a" and "b" render as [ "a", "b" ]; an empty list renders as "[  ]".
		StringBuilder sb = new StringBuilder("[ ");
		Iterator iterator = this.words.iterator();

		while(iterator.hasNext()) {
			char[] arr = (char[])iterator.next();
			sb.append("\"");
			sb.append(new String(arr));
			sb.append("\"");
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}

		sb.append(" ]");
		return sb.toString();
	}

	public List<char[]> getWords() {
		// Returns the live list, so additions made through it skip the duplicate check in addWord.
		return this.words;
	}

}
