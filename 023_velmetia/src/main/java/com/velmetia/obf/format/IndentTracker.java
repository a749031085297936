package com.velmetia.obf.format;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.internal.xpand2.XpandTokens;

import com.velmetia.xpandpp.template.XpandKeyword;

/**
 * Collects text and counts the open block depth from « keywords. Scanning is incremental: only
 * text appended since the last scan is examined, and an open comment or string carries over in
 * remEndToken. Text must therefore only be appended.
 */
public class IndentTracker {

	private final StringBuilder buffer;

	private final Pattern openPattern;

	private final Pattern closePattern;

	private int depth = 0;

	private int scanned = 0;

	private boolean unclosed = false;

	public IndentTracker(int capacity) {
		buffer = new StringBuilder(capacity);
		openPattern = getOpenPattern();
		closePattern = getClosePattern();
	}

	public IndentTracker(int capacity, String[] openKeywords,
			String[] closeKeywords) {
		buffer = new StringBuilder(capacity);
		openPattern = Pattern.compile(buildPattern(openKeywords));
		closePattern = Pattern.compile(buildPattern(closeKeywords));
	}

	public void appendChar(char c) {
		buffer.append(c);
	}

	public void appendText(String string) {
		buffer.append(string);
	}

	@Override
	public String toString() {
		return buffer.toString();
	}

	public int getDepth() {
		scanBlocks();
		return depth;
	}

	public boolean isUnclosed() {
		scanBlocks();
		return unclosed;
	}

	/**
	 * Quotes and «REM start regions in which keywords are ignored. Each region closes only with
	 * its own token.
	 */
	private final static Pattern commentStartPattern = Pattern
			.compile("(\"|'|\u00ABREM)");

	private final static Pattern commentEndPattern = Pattern
			.compile("(\"|'|\u00ABENDREM)");

	private final static String REM_START = "\u00ABREM";

	private final static String REM_END = "\u00ABENDREM";

	/**
	 * Handles matches in text order, earliest first: comments and strings are skipped, openers add
	 * one, and closers subtract one.
	 */
	private void scanBlocks() {
		 if (buffer.length() - scanned == 0) {
			 return;
		 }
		String text = buffer.substring(scanned);
		Matcher openMatcher = openPattern.matcher(text);
		Matcher closeMatcher = closePattern.matcher(text);
		Matcher commentStartMatcher = commentStartPattern.matcher(text);
		Matcher commentEndMatcher = commentEndPattern.matcher(text);
		int offset = 0;
		int next = 0;
		int regionEnd = text.length();
		// if we are in a comment already:
		if (remEndToken != null) {
			offset = skipComment(commentEndMatcher, 0, text.length());
			openMatcher.region(offset, regionEnd);
			closeMatcher.region(offset, regionEnd);
			commentStartMatcher.region(offset, regionEnd);
		}
		boolean openFound = openMatcher.find();
		boolean closeFound = closeMatcher.find();
		boolean commentFound = commentStartMatcher.find();
		
		while (openFound || closeFound || commentFound) {
			// find next match
			next = Integer.MAX_VALUE;
			if (openFound) {
				next = openMatcher.start();
			}
			if (closeFound && closeMatcher.start() < next) {
				next = closeMatcher.start();
			}
			// if the matched string was a comment
			if (commentFound && commentStartMatcher.start() < next) {
				next = commentStartMatcher.start();
				offset = commentStartMatcher.end();
				String commentStartToken = commentStartMatcher.group(1);
				remEndToken = (REM_START.equals(commentStartToken) ? REM_END 
						: commentStartToken);
				offset = skipComment(commentEndMatcher, offset, regionEnd);
				openMatcher.region(offset, regionEnd);
				openFound = openMatcher.find();
				closeMatcher.region(offset, regionEnd);
				closeFound = closeMatcher.find();
				commentStartMatcher.region(offset, regionEnd);
				commentFound = commentStartMatcher.find();
				continue;
			}
			// an opening block keyword was found
			if (openFound && next == openMatcher.start()) {
				depth++;
				offset = openMatcher.end();
				openFound = openMatcher.find();
				continue;
			}
			if (closeFound && next == closeMatcher.start()) {
				depth--;
				offset = closeMatcher.end();
				closeFound = closeMatcher.find();
			}
		}
		// scanned advances only to the end of the last handled match, so text after it is examined
		// again by the next scan.
		scanned += offset;
	}

	private String remEndToken;

	private int skipComment(final Matcher commentEndMatcher,
			final int startOffset, final int endOffset) {
		int retVal = startOffset;
		commentEndMatcher.region(startOffset, endOffset);
		while (commentEndMatcher.find()) {
			String candidate = commentEndMatcher.group(1);
			// we found our stored comment end
			if (remEndToken.equals(candidate)) {
				// future matches should start at the end of comment
				retVal = commentEndMatcher.end();
				// comment is closed
				remEndToken = null;
				break;
			}
		}
		// we found no end of comment, and all matches are inside the comment
		if (remEndToken != null) {
			retVal = endOffset;
		}
		return retVal;
	}

	/**
	 * Builds «, then optional blanks or nbsp's, then one keyword followed by a non-letter or the
	 * end of text. So FOO matches «FOO( but not «FOOBAR.
	 */
	private static String buildPattern(String[] keywords) {
		StringBuilder sb = new StringBuilder();
		sb.append("\u00AB").append("[ \\t\\x0B")
				.append(TemplateText.NBSP).append("]*(");
		for (int i = 0; i < keywords.length; i++) {
			if (i > 0) {
				sb.append('|');
			}
			sb.append("(").append(keywords[i]).append("([^a-zA-Z]|$))");
		}
		sb.append(")");
		return sb.toString();
	}

	private final static String END_PREFIX = "END";

	/**
	 * Openers are the closers with END removed, so ENDFOO gives FOO.
	 */
	private static String[] blockNames() {
		List<String> blocks = new ArrayList<String>((XpandTokens.ALLKEYWORDS.length + XpandKeyword
				.values().length) / 2);
		for (String block : endKeywords()) {
			if (block.startsWith(END_PREFIX)) {
				blocks.add(block.substring(END_PREFIX.length()));
			}
		}
		return blocks.toArray(new String[blocks.size()]);
	}

	private static String[] endKeywords() {
		List<String> blocks = new ArrayList<String>((XpandTokens.ALLKEYWORDS.length + XpandKeyword
				.values().length) / 2);
		for (String block : XpandTokens.ALLKEYWORDS) {
			// ENDREM is excluded, so REM never counts as a block; comments are handled separately.
			if (block.startsWith(END_PREFIX) && !"ENDREM".equals(block)) {
				blocks.add(block);
			}
		}
		for (XpandKeyword keyword : XpandKeyword.values()) {
			String block = keyword.getKeyword();
			if (block.startsWith(END_PREFIX)) {
				blocks.add(block);
			}
		}
		return blocks.toArray(new String[blocks.size()]);
	}

	private static Pattern openPatternCache = null;

	private static Pattern closePatternCache = null;

	/**
	 * Compiled once and shared by every tracker built with the single-argument constructor.
	 */
	private static Pattern getOpenPattern() {
		if (openPatternCache == null) {
			openPatternCache = Pattern.compile(buildPattern(blockNames()));
		}
		return openPatternCache;
	}

	private static Pattern getClosePattern() {
		if (closePatternCache == null) {
			closePatternCache = Pattern.compile(buildPattern(endKeywords()));
		}
		return closePatternCache;
	}

}
