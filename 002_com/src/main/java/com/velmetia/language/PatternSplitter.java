package com.velmetia.language;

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
 * Splits text at a fixed set of literal delimiters. The result alternates text pieces and
 * delimiters, each followed by an empty string.
 */
public class PatternSplitter implements Splitter {

    private static final String EMPTY = "";

    private final Map<String, List<String>> cache = new LinkedHashMap<String, List<String>>();
    private Pattern pattern;

    /**
     * Builds the splitter from a list of delimiters.
     *
     * @param whitespaces
     *            Delimiter pattern. Pattern entries need to be separated by " "
     */
    public PatternSplitter(String whitespaces) {
        StringBuilder patternBuilder = new StringBuilder(whitespaces.length() * 7);
        List<String> whitespaceArray = Arrays.asList(whitespaces.split(" "));
        // Longest delimiters first
        Collections.sort(whitespaceArray, new Comparator<String>() {

            public int compare(String o1, String o2) {
                // Longest first, because a regex alternation takes the first alternative that
                // matches, so "==" must come before "=".
                return o2.length() - o1.length();
            }
        });

        // Join the quoted delimiters into one alternation
        boolean first = true;
        for (String whitespace : whitespaceArray) {
            if (!first) {
                patternBuilder.append("|");
            }
            first = false;
            // \Q...\E makes regex characters such as "." or "*" match literally.
            patternBuilder.append("(\\Q").append(whitespace).append("\\E)");
        }

        pattern = Pattern.compile(patternBuilder.toString());
    }

    public List<String> split(String text) {

        List<String> result = cache.get(text);
        if (result != null) {
            return result;
        }

        // Empty text yields a single empty string.
        if (text.length() == 0) {
            return Collections.singletonList(EMPTY);
        }

        // With delimiter ".": "a.b" gives [a, "", ., "", b]. ".b" gives ["", ., "", b]. ".." gives
        // ["", ., "", ., ""].
        result = new ArrayList<String>(text.length());
        Matcher matcher = pattern.matcher(text);

        int currentStartIndex = -1;
        int currentStartIndex2 = 0;
        while (currentStartIndex2 < text.length()) {
            // If this lacks a match, increase position and try again
            if (!matcher.lookingAt() || matcher.end() == currentStartIndex2) {
                if (currentStartIndex < 0) {
                    currentStartIndex = currentStartIndex2;
                }
                currentStartIndex2 = currentStartIndex2 + 1;
                matcher.region(currentStartIndex2, text.length());
            } else {
                // We have a match, add the preceding text and the delimiter
                if (currentStartIndex > -1) {
                    result.add(text.substring(currentStartIndex, currentStartIndex2));
                    result.add(EMPTY);
                } else if (result.isEmpty()) {
                    // Start of the expression with a delimiter would result in an empty first result,
                    // but we put an "" in order to indicate that the index was 0
                    result.add(EMPTY);
                }
                result.add(matcher.group());
                result.add(EMPTY);
                // reset start and search starting after current whitespace index
                currentStartIndex = -1;
                // Scanning resumes right after the matched delimiter.
                currentStartIndex2 = matcher.end();
                matcher.region(currentStartIndex2, text.length());
            }
        }

        // Add rest of the text, if there was one
        if (currentStartIndex > -1) {
            // Trailing text after the last delimiter has no empty string after it.
            result.add(text.substring(currentStartIndex, text.length()));
        }

        return result;
    }

}
