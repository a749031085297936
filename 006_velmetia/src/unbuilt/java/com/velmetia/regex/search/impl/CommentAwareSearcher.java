package com.velmetia.regex.search.impl;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.token.CharSequenceToken;
import com.velmetia.obf.token.TextToken;
import com.velmetia.obf.token.Token;

import gnu.trove.TIntArrayList;

public class CommentAwareSearcher extends SkippingSearcher {
	@Override
	public LiteralElement[] matchAt(Literal rule, int position, TextSource source, boolean skipLeadingText, boolean anchored, boolean skipLeadingWhitespace,
			boolean requireNonEmpty) {
		char[] chars = source.getChars();
		int len = chars.length;
		Token lastToken = rule.getLastToken();
		
		Token token = rule.getFirstToken();
		boolean isOptionalMatch = false;
		// An anchored rule drops a leading any-whitespace token. Otherwise it fails if the rule
		// requires the start; if not, the first token is dropped, must be the only token, and the
		// match is flagged optional.
		if(anchored) {
			if(token.isAnyWhitespaces()) {
				token = token.getNext();
			} else {
				if(rule.requiresStart()) {
					return null;
				}
				token = token.getNext();
				isOptionalMatch = true;
				if(token!=null) {
					throw new IllegalStateException();
				}
			}
		}
		if(skipLeadingText) {
			if(token instanceof TextToken) {
				token = token.getNext();
			}
		}
		TIntArrayList matchingPositions = new TIntArrayList();
		// Fails when findSeparator cannot move past position, because leading whitespace was
		// required there.
		if(skipLeadingWhitespace) {
			int findSeparator = findSeparator(chars, position, len, rule);
			if(position==findSeparator) {
				return null;
			}
			matchingPositions.add(findSeparator);
		} else {
			matchingPositions.add(position);
		}
		TIntArrayList nextPositions = new TIntArrayList();
		while(token!=null) {
			if(!(token instanceof TextToken)) {
				char[] s = ((CharSequenceToken) token).getChars();
				int sLen = s.length;
				//consume
				for (int i = 0; i < matchingPositions.size(); i++) {
					int nextPos = matchingPositions.getQuick(i);
					// The bounds check precedes comparison; nextPos advances during comparison, so
					// "ab" matched at 0 leaves 2.
					if(len>=nextPos+sLen) {
						boolean differFound = false;
						for (char c : s) {
							if(c!=chars[nextPos++]) {
								differFound = true;
								break;
							}
						}
						//proceed collecting valid positions
						if(!differFound) {
							nextPositions.add(nextPos);
						}
					}
				}
				// No candidate carried the sequence, so the whole match fails.
				if(nextPositions.isEmpty()) {
					return null;
				}
				copyDistinct(nextPositions, matchingPositions);
			} else {
				TextToken blankToken = (TextToken) token;
				boolean lastToken2 = token==lastToken;
				
				int size = matchingPositions.size();
				// This branch never empties the list, because each path adds at least one position
				// per candidate, possibly the candidate itself.
				if(blankToken.isAnyWhitespaces()) {
					for (int i = 0; i < size; i++) {
						int offset = matchingPositions.getQuick(i);
						if(blankToken.isSkipCommentOptionally()) {
							addSkipPositions(chars, offset, lastToken2, nextPositions, false);
						} else {
							int newOffset = findSeparator(chars, offset, len, rule);
							nextPositions.add(newOffset);
						}
					}
				} else {
					for (int i = 0; i < size; i++) {
						int offset = matchingPositions.getQuick(i);
						if(blankToken.isSkipCommentOptionally()) {
							addSkipPositions(chars, offset, lastToken2, nextPositions, true);
						} else {
							int newOffset = findSeparator(chars, offset, len, rule);
							if(newOffset!=offset) {
								nextPositions.add(newOffset);
							}
						}
					}
					// With every candidate dropped, the token counts as empty: either fail, or
					// keep the current candidates and flag the match optional.
					if(nextPositions.isEmpty()) {
						if(requireNonEmpty||!blankToken.isMayBeEmpty()) {
							return null;
						} else {
							isOptionalMatch = true;
							// copyDistinct clears matchingPositions, and the copy below restores
							// it from nextPositions.
							copyDistinct(matchingPositions, nextPositions);
						}
					}
				}
				copyDistinct(nextPositions, matchingPositions);
			}
			token = token.getNext();
		}
		// Every element starts at the original position, so skipped leading whitespace counts in
		// the length: start 5, skip to 7, token "ab" gives length 4.
		LiteralElement[] result = new LiteralElement[matchingPositions.size()];
		for (int i = 0; i < matchingPositions.size(); i++) {
			int nextPos = matchingPositions.getQuick(i);
			LiteralElement litEl = new LiteralElement();
			litEl.setFromTable(isOptionalMatch);
			litEl.setRule(rule);
			litEl.setPosition(position);
			litEl.setLength(nextPos - position);
			result[i] = litEl;
		}
		return result;
	}
	/**
	 * copies the values of src into target, skipping consecutive duplicates, and clears src
	 * @param src
	 * @param target
	 */
	private void copyDistinct(TIntArrayList src, TIntArrayList target) {
		// Only adjacent repeats are dropped: [3,3,5,3] becomes [3,5,3].
		target.clear();
		int prevNextPos = -1;
		for (int i = 0; i < src.size(); i++) {
			int nextPos = src.getQuick(i);
			if(nextPos!=prevNextPos) {
				target.add(nextPos);
				prevNextPos = nextPos;
			}
		}
		src.clear();
	}
	private void addSkipPositions(char[] chars, int offset, boolean lastToken2, TIntArrayList nextPositions,
			boolean empty) {
		int len = chars.length;
		// skip whitespace
		int newOffset = skipWhitespace(chars, offset, len);
		if(empty&&newOffset==offset) {
			newOffset = offset;
		} else {
			nextPositions.add(newOffset);
		}
		//skip comments, whitespace
		boolean skippedComment;
		do {
			skippedComment = false;
			offset = newOffset;
			newOffset = skipComment(chars, offset, len);
			if(newOffset!=offset) {
				skippedComment = true;
				offset = newOffset;
				newOffset = skipWhitespace(chars, offset, len);
				nextPositions.add(newOffset);
			}
		} while(skippedComment);
	}
	/**
	 * Returns offset unchanged when fewer than two characters remain or no comment starts here. A
	 * // comment ends at its newline, which is not consumed, or at len.
	 */
	private int skipComment(char[] chars, int offset, int len) {
		if(len<=offset+1) {
			return offset;
		}
		if(chars[offset]=='/') {
			int nextStart = offset+1;
			switch (chars[nextStart]) {
			case '/':
				//single line
				int i;
				for (i = nextStart; len>i; i++) {
					if(chars[i]=='\n') {
						break;
					}
				}
				return i;
			case '*':
				//large comment
				OUTER: for (i = nextStart+1; len>=i+1; i++) {
					if(chars[i]=='*') {
						for (i=i+1; len>i; i++) {
							switch (chars[i]) {
							case '*':
								break;
							case '/':
								return i+1;
							default:
								continue OUTER;
							}
						}
					}
				}
				return offset;
			}
		}
		return offset;
	}
}
