package com.velmetia.obf.format;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;

import com.velmetia.text.regions.TextRegion;

public class NbspStripper {

	/**
	 * Returns the text without nbsp's and records one empty replacement per removed run, with its
	 * start and end in the original string and the running shift. For example, "a", 2 nbsp's, "b"
	 * gives (1, 3, -2).
	 */
	public static String stripNbsp(String changeString, Collection<TextRegion> commands) {
		StringBuilder sb = new StringBuilder(changeString.length());
		StringReader reader = new StringReader(changeString);
		try {
			int i = 0;
			int cumulatedOffset = 0;
			int runStart = -1;
			int runLength = 0;
			int chr = -1;
			while ((chr = reader.read()) >= 0) {
				char c = (char) chr;
				if (c == TemplateText.NBSP) {
					if (runStart == -1) {
						runStart = i;
						runLength = 1;
					} else {
						runLength++;
					}
				} else {
					// a run of nbsp's ended: record its removal
					if (runStart != -1) {
						cumulatedOffset -= runLength;
						commands.add(new TextRegion(runStart, runStart + runLength, "", cumulatedOffset));
						runStart = -1;
						runLength = 0;
					}
					sb.append(c);

				}
				i++;
			}
			if (runStart != -1) {
				cumulatedOffset -= runLength;
				commands.add(new TextRegion(runStart, runStart + runLength, "", cumulatedOffset));
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot format string.", e);
		}
		return sb.toString();
	}
}
