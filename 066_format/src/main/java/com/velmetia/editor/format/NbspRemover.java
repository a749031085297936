/*
 * Removes every no-break space from a string, recording each run of consecutive ones as a single
 * deleting TextRegion at its original input position.
 */
package com.velmetia.editor.format;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;

import com.velmetia.text.regions.TextRegion;

public class NbspRemover {

	public static String format(String input, Collection<TextRegion> edits) {
		StringBuilder result = new StringBuilder(input.length());
		StringReader reader = new StringReader(input);
		try {
			// collect nbsp chunks and write out other content
			int pos =0, delta = 0, nbspChunk = -1, nbspLength = 0;
			for (int inputChar = 0; (inputChar = reader.read()) >= 0; pos++) {
				if((char)inputChar == '\u00a0'){
					if(nbspChunk == -1){
						nbspChunk = pos;
						nbspLength = 1;
					}else{
						nbspLength++;
					}
				}else{
					if(nbspChunk != -1){
						// delta is the running total of removed characters, including this run;
						// for a, NBSP, NBSP, b, NBSP the result is "ab", with edits (1,3,-2) and
						// (4,5,-3).
						delta-=nbspLength;
						edits.add(new TextRegion(
								nbspChunk, nbspChunk+nbspLength, "", delta));
						nbspChunk = -1;
						nbspLength = 0;						
					}
					result.append((char)inputChar);
				}
			}
			// Flushes a run that reaches the end of the input.
			if(nbspChunk != -1){
				delta-=nbspLength;
				edits.add(new TextRegion(
						nbspChunk, nbspChunk+nbspLength, "", delta));
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot format string.", e);
		}

		return result.toString();
	}

}
