package com.velmetia.regex.search.impl;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.blockset.BlockSet;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.parsetree.MatchElement;
import com.velmetia.obf.parsetree.ParseElement;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.token.CharSequenceToken;
import com.velmetia.obf.token.TextToken;
import com.velmetia.obf.token.Token;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.regex.search.Searcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matches tokens in order: character sequences exactly, text tokens by skipping whitespace or
 * separators.
 */
public class SkippingSearcher implements Searcher {
	public static enum Mode {
		SKIP_START_DONT_REQUIRE_OPTIONAL(true, false),
		DONT_SKIP_START_REQUIRE_OPTIONAL(false, true),
		DONT_SKIP_START_DONT_REQUIRE_OPTIONAL(false, false);
		
		/**
		 * Skipping the start while requiring an optional match is not a valid combination.
		 */
		private static Mode of(boolean skipStart, boolean requireOptional) {
			if(skipStart) {
				if(requireOptional) {
					throw new IllegalStateException();
				} else {
					return SKIP_START_DONT_REQUIRE_OPTIONAL;
				}
			} else {
				if(requireOptional) {
					return DONT_SKIP_START_REQUIRE_OPTIONAL;
				} else {
					return DONT_SKIP_START_DONT_REQUIRE_OPTIONAL;
				}
			}
		}
		
		private Mode(boolean skipStart, boolean requireOptional) {
			this.skipStart = skipStart;
			this.requireOptional = requireOptional;
		}
		
		private boolean skipStart;
		private boolean requireOptional;
		public boolean getSkipStart() {
			return skipStart;
		}
		public boolean getRequireOptional() {
			return requireOptional;
		}
	}
	/**
	 * Walks the following elements up to the first literal or the first element made by a matcher;
	 * any non-empty match on the way means text is accepted. Returns null for an optional-match
	 * literal when text was accepted.
	 */
	public static Mode determineMode(MatchElement parent, WalkContext c) {
		LiteralElement literal = null;
		boolean acceptsText = false;
		ParseElement next = parent.advance(c);
		while(next!=null) {
			if(next instanceof LiteralElement) {
				literal = (LiteralElement) next;
				break;
			} else if(next instanceof MatchElement) {
				MatchElement ni = (MatchElement) next;
				if(ni.getLength()>0) {
					acceptsText = true;
				}
				if(ni.isByMatcher()) {
					break;
				}
			}
			next = next.advance(c);
		}
		boolean skipStart;
		boolean requireOptional = literal==null?false:literal.isFromTable();
		if(requireOptional) {
			if(acceptsText) {
				return null;
			}
			skipStart = false;
		} else {
			if(acceptsText) {
				skipStart = false;
			} else {
				skipStart = literal==null?false:(literal.getLiteralNode().getLastToken() instanceof TextToken);
			}
		}
		return Mode.of(skipStart, requireOptional);
	}
	public List<LiteralElement> findAll(TextSource source, Literal rule,
			int offset, boolean checkForLeadingText, boolean allowSubstring
			) {
		// Through the interface, allowSubstring lands in matchAt's requireOptional. In that case
		// only this seed is returned, possibly null.
		LiteralElement[] seeds = matchAt(rule, offset, source, checkForLeadingText, allowSubstring, false, false);
		if(allowSubstring) {
			return seeds==null?null:Arrays.asList(seeds);
		} else {
			List<LiteralElement> result = new ArrayList<LiteralElement>();
			if(seeds!=null&&seeds.length>0) {
				result.addAll(Arrays.asList(seeds));
			}
			String firstLiteral;
			boolean removeLeadingWhitespace;
			// Candidates come from the first literal after an optional leading text token. A rule
			// that may match zero length scans whitespace instead.
			if(!rule.isMinimalLengthZero()) {
				Token first = rule.getFirstToken();
				
				removeLeadingWhitespace = first instanceof TextToken;
				if(removeLeadingWhitespace) {
					first = first.getNext();
				}
				
				if(first instanceof CharSequenceToken) {
					firstLiteral = ((CharSequenceToken)first).getStringRepresentation();
				} else {
					throw new IllegalStateException("Terminal without non-whitespace text, though it's minimalLength is > 0!");
				}
			} else {
				firstLiteral = null;
				removeLeadingWhitespace = false;
			}
			// Starts one past offset, since the seed already covered offset.
			int findFrom = offset+1;
			String content = source.getContent();
			char[] chars = source.getChars();
			while(findFrom<=chars.length) {
				int findPos = 
						firstLiteral!=null
						?content.indexOf(firstLiteral, findFrom)
						:indexOfWhitespace(chars, findFrom);
				if(findPos==-1) {
					break;
				}
				LiteralElement[] subMatches = matchAt(rule, findPos, source, removeLeadingWhitespace, false, false, false);
				if(subMatches!=null) {
					result.addAll(Arrays.asList(subMatches));
				}
				findFrom = findPos+1;
				if(firstLiteral==null) {
					// Jumps over the whole whitespace run, so each run yields a single candidate.
					findFrom = skipSeparators(chars, findFrom, false, rule);
				}
			}
			// Widens each match backwards over the whitespace before it, never reaching offset.
			// With offset 0, a match at 5 and whitespace at 2 to 4, it moves to 2 with length +3.
			if (removeLeadingWhitespace) {
				for (LiteralElement match : result) {
					int pos = match.getPosition();
					int endOfWhiteSpaceSequence = pos-1;
					while(endOfWhiteSpaceSequence>offset&&chars[endOfWhiteSpaceSequence]<=' ') {
						endOfWhiteSpaceSequence--;
					}
					int removeBefore = pos-(endOfWhiteSpaceSequence+1);
					if(removeBefore>0) {
						match.setPosition(pos-removeBefore);
						match.setLength(match.getLength()+removeBefore);
					}
				}
			}
			return result;
		}
	}
	/**
	 * Any code up to space counts, NUL included.
	 */
	protected final int indexOfWhitespace(char[] string, int off) {
		int len = string.length;
		for (int i = off; i < len ; i++) {
			if(string[i]<=' ') {
				return i; 
			}
		}
		return -1;
	}
	/**
	 * Through the interface, anchored arrives as requireOptional, skipLeadingWhitespace as
	 * skipStart and requireNonEmpty as acceptsText.
	 */
	public LiteralElement[] matchAt(Literal rule, int offset, TextSource source, boolean skipLeadingText, boolean requireOptional, boolean skipStart, boolean acceptsText) {
		char[] chars = source.getChars();
		int len = chars.length;
		Token token = rule.getFirstToken();
		boolean isOptionalMatch = false;
		if(requireOptional) {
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
		int pos = offset;
		// At least one separator is required; the element still starts at offset, so the skipped
		// part counts into the length.
		if(skipStart) {
			int newPos = skipSeparators(chars, pos, rule.getGroup().isCommentAware(), rule);
			if(pos==newPos) {
				return null;
			}
			pos = newPos;
		}
		while(token!=null) {
			if(!(token instanceof TextToken)) {
				char[] s = ((CharSequenceToken) token).getChars();
				int sLen = s.length;
				if(len<pos+sLen) {
					return null;
				}
				//consume
				for (char c : s) {
					if(c!=chars[pos++]) {
						return null;
					}
				}
			} else {
				TextToken blankToken = (TextToken) token;
				if(blankToken.isAnyWhitespaces()) {
					pos = skipSeparators(chars, pos, blankToken.isSkipComments(), rule);
				} else {
					int newPos = skipSeparators(chars, pos, blankToken.isSkipComments(), rule);
					if(pos==newPos) {
						// An empty separator is allowed only when the token may be empty and no
						// text is accepted; that marks the match as optional.
						if(acceptsText||!blankToken.isMayBeEmpty()) {
							return null;
						} else {
							isOptionalMatch = true;
						}
					}
					pos = newPos;
				}
				
			}
			token = token.getNext();
		}
		LiteralElement litEl = new LiteralElement();
		litEl.setFromTable(isOptionalMatch);
		litEl.setRule(rule);
		litEl.setPosition(offset);
		litEl.setLength(pos-offset);
		return new LiteralElement[]{ litEl };
	}
	protected boolean startsWithOptionalWhitespace(Literal rule) {
		if(rule.getFirstToken() instanceof TextToken) {
			return ((TextToken)rule.getFirstToken()).isAnyWhitespaces();
		}
		return false;
	}
	private int skipSeparators(char[] chars, int pos1, boolean isComment, Literal rule) {
		if(isComment) {
			return findSeparator(chars, pos1, chars.length, rule);
		} else {
			return skipWhitespace(chars, pos1, chars.length);
		}
	}
	/**
	 * Treats every code up to space as whitespace; returns end when the rest is all whitespace,
	 * and start when start is not below end.
	 */
	public final static int skipWhitespace(char[] chars, int start, int end) {
		int pos = start;
		while (end>pos) {
			if(chars[pos]>' ') {
				break;
			}
			pos++;
		}
		return pos;
	}
	protected final int findSeparator(char[] chars, int pos, int len, Literal rule) {
		BlockSet skipSet = rule.getGroup().getSettings().getSkipSet();
		if(skipSet==null) {
			return skipWhitespace(chars, pos, len);
		} else {
			int separator = skipSet.indexOf(chars, ' ', pos, len, false, false, true);
			// When none is found, the rest of the text counts as skipped.
			if(separator==-1) {
				return len;
			} else {
				return separator;
			}
		}
	}
}
