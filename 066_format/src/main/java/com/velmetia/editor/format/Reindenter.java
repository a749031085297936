/*
 * Re-indents each line of input after the first, passing every character through a
 * BlockDepthTracker so the depth at a line start reflects all text before it. Indentation is
 * counted in NBSPs. Edits go into the optional collection, and insertions are also written to the
 * tracker, whose full buffer is returned.
 */
package com.velmetia.editor.format;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;

import com.velmetia.text.regions.TextRegion;

public class Reindenter {

	public static String reindent(String input, Collection<TextRegion> edits, int indentSize, int depthOffset, BlockDepthTracker tracker) {
		if(tracker == null)
			tracker = new BlockDepthTracker((int)(input.length() * 1.1));
		boolean lineStart = false;
		StringReader reader = new StringReader(input);		
		int pos = 0, delta = 0;
		
		try {

			for (int inputChar; (inputChar = reader.read()) >= 0; pos++) {
				// A CR ends a line only when no LF follows, so CRLF starts one new line, at the
				// LF.
				if ('\n' == inputChar) {
					lineStart = true;
				} else if ('\r' == inputChar && // CR		
						(pos +1 >= input.length() || '\n' != input.charAt(pos+1))) { // LF
					lineStart = true;
				} else if (lineStart) {								
					// depthOffset shifts the tracked depth; a line opening with a block end goes
					// one level out unless the depth is already zero or less.
					int indentDepth = tracker.getDepth() + depthOffset;
					if(indentDepth > 0){
						String docTail = input.substring(pos);
						if (FormatUtils.isBlockEnd(docTail)) {
							indentDepth--;
						}
					}
					// Existing NBSPs are consumed and subtracted: with depth 2, size 4 and 3
					// NBSPs, 5 are inserted at pos, while 10 NBSPs leave -2, deleting the two
					// before pos.
					int indentLength = Math.max(0, indentDepth * indentSize);
					// remove any existing indent characters first
					while (inputChar >= 0 && FormatUtils
							.isWhiteSpace((char) inputChar)) {
						tracker.append((char) inputChar);
						inputChar = reader.read();						
						indentLength--;
						pos++;
					}
					if(inputChar < 0)
						return tracker.toString();
					// A whitespace-only line gets no edit and keeps lineStart set for the next
					// line.
					if ('\n' == inputChar || '\r' == inputChar) {
						tracker.append((char) inputChar);
						continue;
					}
					// then set the correct indent
					if (indentLength > 0) {
						String indent = FormatUtils.indentString(indentLength);
						if(edits != null){
							delta += indentLength;
							edits.add(new TextRegion(pos, pos,
									indent, delta));
						}
						tracker.append(indent);						
					}else if (indentLength < 0) {
						if(edits != null){
							delta += indentLength;
							edits.add(new TextRegion(pos + indentLength, pos , "", delta));
						}
					}
					lineStart = false;
				}
				tracker.append((char) inputChar);					
			}

			reader.close();
		} catch (IOException e) {
			throw new RuntimeException("Cannot format string.", e);
		}

		return tracker.toString();
	}

}
