/*
 * Rewrites a string by replacing text regions with their replacement strings in one forward pass,
 * copying the untouched text between regions through a reader. Regions are sorted first, and each
 * one records the running change in output length as its output offset. With keepIndent, the
 * leading whitespace of each replaced span is copied through ahead of its replacement.
 */
package com.velmetia.text.regions;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RegionReplacer {

	// //////////////////////// singleton ////////////////////////

	private static RegionReplacer instance;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static RegionReplacer getInstance() {
		return (instance == null) ? instance = new RegionReplacer()
				: instance;
	}

	private RegionReplacer() {
	}

	// ////////////////////////// methods //////////////////////////

	public String replaceRegions(String input, List<TextRegion> regions,
			boolean keepIndent) {

		// Sorts the caller's list in place. Regions must not overlap: a region starting before the
		// previous region's end skips the copy loop and fails the assertion when assertions are
		// enabled.
		Collections.sort(regions);

		int cutpoint = 0;

		char[] buffer = new char[1024];
		int readCount = 0;
		StringReader r = new StringReader(input);
		StringBuffer output = new StringBuffer((int) (input.length() * 1.2));

		int outputOffset = 0;

		try {

			for (TextRegion region : regions) {

				// read up to start
				while (region.getStart() > cutpoint) {

					// Reads at most one buffer's worth per pass, so the reader never moves past
					// the region start.
					readCount = r.read(buffer, 0, Math.min(buffer.length,
							region.getStart() - cutpoint));

					output.append(buffer, 0, readCount);
					cutpoint += readCount;

				}

				// we are now at region start
				assert region.getStart() == cutpoint : "Position does not match cutpoint";

				// keep indentation before substituting region
				String prevLine = "";

				// discard region
				int charsToSkip = region.getEnd() - region.getStart();
				if (charsToSkip > 0) {

					if (keepIndent) {
						// Leading whitespace of the replaced span, including line breaks, is
						// emitted before the replacement. For example, the span "\n\t foo" keeps
						// "\n\t " and removes only "foo".
						prevLine = readLeadingWhitespace(new StringReader(input.substring(
								region.getStart(), region.getEnd())));
						r.skip(prevLine.length());
						output.append(prevLine);
						charsToSkip -= prevLine.length();
					}

					r.skip(charsToSkip);
					cutpoint += region.getEnd() - region.getStart();
					// Running net shift: removed characters are subtracted here and the
					// replacement length is added next. For example, replacing [5,8) with "AB",
					// starting from zero, gives -3 + 2 = -1; that value is stored on the region,
					// and later regions keep adding to it.
					outputOffset -= charsToSkip;
				}

				// insert region
				outputOffset += region.getReplacement().length();
				region.setOutputOffset(outputOffset);
				output.append(region.getReplacement());

			}

			// read the rest
			while (readCount != -1) {
				readCount = r.read(buffer);
				if (readCount > 0) {
					output.append(buffer, 0, readCount);
				}
			}

		} catch (IOException ioe) {

		} finally {
			r.close();
		}

		return output.toString();

	}

	/**
	 * Collects whitespace characters from the start of the text until the first other character or
	 * the end of input. It returns an empty string when the text starts with a non-whitespace
	 * character.
	 */
	private String readLeadingWhitespace(StringReader r) throws IOException {
		int ci;
		StringBuilder buf = new StringBuilder();

		int count = 0;
		r.mark(0);
		while ((ci = r.read()) > -1) {
			if (Character.isWhitespace((char) ci)) {
				buf.append((char) ci);
				r.mark(0);
			} else {
				break;
			}
		}
		r.reset();

		return buf.toString();

	}

}
