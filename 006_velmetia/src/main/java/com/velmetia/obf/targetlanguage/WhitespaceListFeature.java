/*
 * Splits text around a fixed set of whitespace sequences, given as one space-separated string. The
 * constructor compiles all the sequences into a single alternation regex with the longest tried
 * first. split walks the text one position at a time: it either matches a sequence there or
 * extends a run of unmatched characters. It then emits the runs and the matches in order, each
 * match followed by an empty string.
 */
package com.velmetia.obf.targetlanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This version looks for a specific list of whitespaces in a passed string.
 */
public class WhitespaceListFeature implements WhitespaceFeature {

	private final static String EMPTY = "";

	private Pattern pattern;

	private final Map<String, List<String>> cache = new LinkedHashMap<String, List<String>>();

	/**
	 * whitespaceList is composed by a list of sequences, separated with
	 * spaces.
	 */
	public WhitespaceListFeature(String whitespaceList) {
		StringBuilder regexBuffer = new StringBuilder(
				whitespaceList.length() * 7);
		List<String> orderedEntries = Arrays
				.asList(whitespaceList.split(" "));

		// sort them ordered by length, descending order
		Collections.sort(orderedEntries, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o2.length() - o1.length();
			}
		});

		boolean first = true;
		for (String entry : orderedEntries) {
			if (!first)
				regexBuffer.append("|");
			first = false;

			// \Q and \E quote the entry, so its characters are matched literally, not as regex
			// syntax.
			regexBuffer.append("(\\Q").append(entry).append("\\E)");
		}

		pattern = Pattern.compile(regexBuffer.toString());
	}

	@Override
	public List<String> split(String text) {
		List<String> list = cache.get(text);
		if (list != null)
			return list;

		// Empty text gives a single empty string as the result.
		if (text.length() == 0)
			return Collections.singletonList(EMPTY);

		list = new ArrayList<String>(text.length());
		Matcher matcher = pattern.matcher(text);
		// Start of the current run of unmatched characters, or -1 when no run is open.
		int preUnknownStart = -1;
		int unknownStart = 0;
		while (unknownStart < text.length()) {
			// lookingAt is anchored at the region start, so a match must begin exactly at
			// unknownStart. Example with entry tab: "ab\tc" yields ["ab", "", "\t", "", "c"],
			// while "\tx" yields ["", "\t", "", "x"].
			if (matcher.lookingAt()) {
				if (preUnknownStart > -1) {
					list.add(text.substring(preUnknownStart, unknownStart));
					list.add(EMPTY);
				} else if (list.isEmpty()) {
					list.add(EMPTY);
				}
				list.add(matcher.group());
				list.add(EMPTY);

				preUnknownStart = -1;
				unknownStart = matcher.end();
				// Narrowing the region makes the next lookingAt start right after this match.
				matcher.region(unknownStart, text.length());
			} else {
				if (preUnknownStart < 0)
					preUnknownStart = unknownStart;
				unknownStart = unknownStart + 1;
				matcher.region(unknownStart, text.length());
			}
		}
		// A trailing unmatched run is added without an empty string after it.
		if (preUnknownStart > -1) {
			list.add(text.substring(preUnknownStart, text.length()));
		}

		return list;
	}
}
