/*
 * Keeps a growing buffer of template text and reports how many « keyword blocks are open at its
 * end. Appends only grow the buffer; getDepth and isFlagged then scan the part not yet consumed.
 * During that scan, an opener raises the depth and an END keyword lowers it. Quoted strings and
 * «REM…«ENDREM sections are skipped, and one left open is remembered so the next scan resumes
 * inside it. The default keyword patterns are built once from XpandTokens and XpandKeyword and
 * shared by all instances.
 */
package com.velmetia.editor.format;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.internal.xpand2.XpandTokens;

import com.velmetia.xpandpp.template.XpandKeyword;

public class BlockDepthTracker {
	
	private final StringBuilder buffer;
	
	private final Pattern openerPattern;
	private final Pattern closerPattern;

	private int depth = 0;
	/**
	 * Offset in buffer where the next scan starts; only check advances it.
	 */
	private int scannedLength = 0;
	private boolean flagged = false;

	private static final String END_PREFIX = "END";

	public BlockDepthTracker(int bufferLength) {
		this.buffer = new StringBuilder(bufferLength);
		this.openerPattern = openerPatternCached();
		this.closerPattern = closerPatternCached();
	}
	
	/**
	 * Each opener and closer string is inserted into the regex unescaped, so it may use regex
	 * syntax.
	 */
	public BlockDepthTracker(int bufferLength, String[] openers, String[] closers) {
		this.buffer = new StringBuilder(bufferLength);
		this.openerPattern = Pattern.compile(buildPattern(openers));
		this.closerPattern = Pattern.compile(buildPattern(closers));
	}


	public void append(char c) {
		buffer.append(c);
	}

	public void append(String input) {
		buffer.append(input);
	}

	@Override
	public String toString() {
		return buffer.toString();
	}

	/**
	 * Can be negative when more closers than openers have been seen, for example when the text
	 * begins inside a block.
	 */
	public int getDepth() {
		check();
		return depth;
	}


	public boolean isFlagged() {
		check();
		return flagged;
	}

	/**
	 * Scans from scannedLength to the end of the buffer in text order, taking whichever comes
	 * first: a string or comment start, an opener or a closer.
	 */
	private void check() {
		// check if there is any leftover content
		if (buffer.length() - scannedLength == 0)
			return;

		String input = buffer.substring(scannedLength);

		Matcher openerMatcher = openerPattern.matcher(input);
		Matcher closerMatcher = closerPattern.matcher(input);
		Matcher cStartMatcher = commentStartPattern.matcher(input);
		Matcher cEndMatcher = commentEndPattern.matcher(input);

		int region = 0;
		int regionEnd = input.length();

		// The previous scan stopped inside a string or comment, so its end is found first and
		// keywords before it are ignored.
		if (pendingCommentEnd != null) {
			region = findBlockEnd(cEndMatcher, region, input.length());
			openerMatcher.region(region, regionEnd);			
			closerMatcher.region(region, regionEnd);			
			cStartMatcher.region(region, regionEnd);
		}
		
		boolean hasOpener = openerMatcher.find();
		boolean hasCloser = closerMatcher.find();
		boolean hasCStart = cStartMatcher.find();
		while (hasOpener || hasCloser || hasCStart) {

			// find the position of the next opener or closer
			int pos = Integer.MAX_VALUE;
			if (hasOpener)
				pos = openerMatcher.start();
			if (hasCloser)
				pos = closerMatcher.start() < pos ? closerMatcher.start() : pos;

			// check if a comment or string literal starts first
			if (hasCStart && cStartMatcher.start() < pos) {
				// A string or comment starts before the next keyword: everything up to its
				// matching end is skipped, and all three matchers restart after it.
				int cStartPos = cStartMatcher.start();
				int cStartEnd = cStartMatcher.end();

				String cEndTag = cStartMatcher.group(1);
				// A quote is closed by the same quote, while «REM is closed by «ENDREM.
				pendingCommentEnd = ("\u00ABREM".equals(cEndTag)) ? "\u00ABENDREM"
						: cEndTag;

				region = findBlockEnd(cEndMatcher, cStartEnd, regionEnd);

				openerMatcher.region(region, regionEnd);
				hasOpener = openerMatcher.find();
				closerMatcher.region(region, regionEnd);
				hasCloser = closerMatcher.find();
				cStartMatcher.region(region, regionEnd);
				hasCStart = cStartMatcher.find();

			} else if (hasOpener && pos == openerMatcher.start()) {
				// Example: for «IF x»«ENDIF» with the default patterns (ENDIF contributes the
				// opener IF), «IF plus the space raises depth to 1 and «ENDIF» brings it back to
				// 0, so scannedLength becomes 13.
				depth++;
				region = openerMatcher.end();
				hasOpener = openerMatcher.find();
			} else if (hasCloser && pos == closerMatcher.start()) {
				depth--;
				region = closerMatcher.end();
				hasCloser = closerMatcher.find();
			}

		}

		// region is the end of the last match or skipped section, so any trailing text is scanned
		// again on the next call; a keyword still being typed is then found once complete, and
		// with no match scannedLength does not move.
		scannedLength += region;

	}

	/**
	 * Returns the end of the first closing tag equal to pendingCommentEnd and clears it; if none
	 * is found before blockEnd, it returns blockEnd and leaves pendingCommentEnd set.
	 */
	private int findBlockEnd(Matcher cEndMatcher, int cStartEnd, int blockEnd) {
		int region = cStartEnd;		
		cEndMatcher.region(cStartEnd, blockEnd);
		while (cEndMatcher.find()) {
			if (pendingCommentEnd.equals(cEndMatcher.group(1))) {
				region = cEndMatcher.end();
				pendingCommentEnd = null;
				break;
			}
		}
		if (pendingCommentEnd != null) {
			region = blockEnd;
		}
		return region;
	}

	private static final Pattern commentStartPattern = Pattern
			.compile("(\"|'|\u00ABREM)");
	private static final Pattern commentEndPattern = Pattern
			.compile("(\"|'|\u00ABENDREM)");
	private static final String REM_MARKER = "\u00ABREM";
	private static final String ENDREM_MARKER = "\u00ABENDREM";

	/**
	 * Example: {"IF","FOR"} gives «[ \t\x0B NBSP]*((IF([^a-zA-Z]|$))|(FOR([^a-zA-Z]|$))); the
	 * trailing group keeps «IFX from matching and adds one following character to the match.
	 */
	private static String buildPattern(String[] keywords) {
		StringBuilder buf =  new StringBuilder();
		buf.append("\u00ab").append("[ \\t\\x0B").append(FormatUtils.NBSP).append("]*")
				.append('(');
		for (int i = 0; i < keywords.length; i++) {
			if (i > 0)
				buf.append('|');
			buf.append("(").append(keywords[i]).append(
					"([^a-zA-Z]|$))");

		}
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Openers are the END keywords with their END prefix removed.
	 */
	private static String[] endKeywordSuffixes() {

		List<String> tokens = new ArrayList<String>(
				(XpandTokens.ALLKEYWORDS.length + XpandKeyword
						.values().length) / 2);

		for (String token : endKeywords()) {
			if (token.startsWith("END"))
				tokens.add(token.substring(END_PREFIX.length()));
		}

		return tokens.toArray(new String[tokens.size()]);
	}

	private static String[] endKeywords() {

		List<String> tokens = new ArrayList<String>(
				(XpandTokens.ALLKEYWORDS.length + XpandKeyword
						.values().length) / 2);

		for (String token : XpandTokens.ALLKEYWORDS) {
			// ENDREM is left out because comments are handled by the comment patterns, not counted
			// as blocks.
			if (token.startsWith("END") && !"ENDREM".equals(token))
				tokens.add(token);
		}

		for (XpandKeyword opener : XpandKeyword.values()) {
			String token = opener.getKeyword();
			if (token.startsWith("END"))
				tokens.add(token);
		}

		return tokens.toArray(new String[tokens.size()]);
	}
	
	private static Pattern openerPatternCache = null;
	/**
	 * Compiled on first use and reused by every instance built with the default constructor.
	 */
	private static Pattern openerPatternCached(){
		if(openerPatternCache == null)
			openerPatternCache = Pattern.compile(buildPattern(endKeywordSuffixes()));
		return openerPatternCache;
	}

	private static Pattern closerPatternCache = null;
	private static Pattern closerPatternCached(){
		if(closerPatternCache == null)
			closerPatternCache = Pattern.compile(buildPattern(endKeywords()));
		return closerPatternCache;
	}

	/**
	 * Closing tag of the string or comment the last scan ended inside, or null when the scan ended
	 * outside one.
	 */
	private String pendingCommentEnd;

}
