package com.velmetia.licensing.ui;

import java.io.IOException;
import java.io.StringReader;

/**
 * Wraps text to a column width, counting only visible characters. Formatting tags of the form
 * '<x>' or '<xx>' are copied through without adding to the width.
 */
public class TextWrapper {

    /**
     * Wraps lines to fit within the width for only normal characters.
     * Words should be uninterrupted by formatting tags.
     * Formatting tags should not contain white spaces.
     * Formatting tags must either be of the form '<x>' or '<xx>'.
     */
	public static String[] wrapLines(String text, int width) {
		// split the given text into lines
		String [] lines = text.split("\n");
		
		// wrap each line
		for(int lineIdx=0; lineIdx<lines.length; lineIdx++) {
			// Each line is trimmed, so leading and trailing whitespace is dropped before wrapping.
			String line = lines[lineIdx].trim();
			StringBuilder pNewLine = new StringBuilder(line.length()+10);
			StringReader pReader = new StringReader(line);
			
			int nC;
			int stateIdx = -1;
			int lastLength = 0;
			
			try {
				while ((nC = pReader.read()) > -1) {
					char c = (char)nC;
					
					boolean isTag = false;
					if ('<' == c) {
						// Marks the position just after '<' so that reset() can rewind if the next
						// characters do not close a tag.
						pReader.mark(0);
						int offset = 1;
						int length = 2;
						char [] tagChars = new char[offset+length+1];
						tagChars[0] = '<';
						if (pReader.read(tagChars, offset, length) == length) {
							// A '>' at index 2 closes a three-character tag such as "<b>".
							if ('>' == tagChars[2]) {
								// 3 chars tag
								pNewLine.append(new String(tagChars, 0, length+offset));
								isTag = true;
							}
							else {
								// Otherwise one more character is read to test for a
								// four-character tag such as "<br>".
								if ((pReader.read(tagChars, offset+length, 1) == 1) && ('>' == tagChars[offset+length])) {
									// 4 chars tag
									pNewLine.append(new String(tagChars, 0, length+offset+1));
									isTag = true;
								}
							}
						}
						
						if (!isTag) {
							// This was not a tag. The '<' is kept as a normal character and the
							// characters read ahead are read again.
							pReader.reset();
						}
					}
					
					if (!isTag) {
						// add normal character to new line
						pNewLine.append(c);
						lastLength++;
					}
					
					// check for line break and line width
					if (lastLength > width) {
						// investigate if line break is possible in state history
						stateIdx = pNewLine.length();
						char tc = c;
						// Walks back from the end of the built line to the last whitespace. If
						// none is found, the break goes after the current character.
						while ((!Character.isWhitespace(tc) && (stateIdx>0))) {
							stateIdx--;
							if (stateIdx == 0) {
								// no whitespace to break at: break after the current character
								stateIdx = pNewLine.length();
								break;
							}
							tc = pNewLine.charAt(stateIdx-1);
						}
						if (stateIdx == pNewLine.length()) {
							pNewLine.append('\n');
						}
						else {
							pNewLine.insert(stateIdx, '\n');
						};
						// Restarts the width count from the break position.
						lastLength = pNewLine.length()-stateIdx;
						
						// skip spaces after line break
						do {
							// Marks before each read so that reset() leaves the first non-space
							// character unread.
							pReader.mark(0);
						} while (pReader.read() == ' ');
						pReader.reset();
					}					
				} // loop till end of line
				
				// set new line
				lines[lineIdx] = pNewLine.toString();
			}
			catch (IOException exc) {
			}
		} // handle new line
		
		// There is one entry per input line. Breaks added by wrapping appear as '\n' inside an
		// entry.
		return lines;
	}

	/** 
     * Wraps lines to fit within the given line length.
     * Joins the lines of the original text with the given separator.
	 */
	public static String wrapText(String text, int width, String separator) {
		// The extra 20% of capacity leaves room for the inserted line breaks.
		StringBuilder pNewText = new StringBuilder((int)(text.length()*1.2));
		
		boolean first = true;
		// The separator goes only between the original lines. Wrapped breaks inside a line stay
		// '\n'.
		for(String line: TextWrapper.wrapLines(text, width)) {
			if (!first) {
				pNewText.append(separator);
			}
			first = false;
			pNewText.append(line);
		}
		
		return pNewText.toString();
	}
	
}
