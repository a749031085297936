package com.velmetia.obf.format;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;

import com.velmetia.text.regions.TextRegion;

public class TemplateFormatter {

	/**
	 * Rebuilds changeString so that every line after a break starts with (tracker depth +
	 * affectedDepth) * tabsize nbsp's. The first line is never touched. Additions and removals are
	 * recorded in commands, with offsets into changeString.
	 */
	public static String format(String changeString, Collection<TextRegion> commands, 
			int tabsize, int affectedDepth, IndentTracker outerTracker) {
		IndentTracker tracker = (outerTracker != null ? outerTracker : new IndentTracker(
				(int)(changeString.length() * 1.1)));//leave some extra space for cmd
		StringReader reader = new StringReader(changeString);
		int offset = 0;
		int cumulatedOffset = 0;
		try {
			boolean newLineFlag = false;
			int chr = -1;
			// iterate over changeString and rebuild it into tracker string
			while ((chr = reader.read()) >= 0) {
				char c = (char) chr;

				if ('\n' == c) {
					newLineFlag = true;//next nbsp will be fixed
				} else if ('\r' == c && (newLineFlag || offset + 1 >= changeString.length()
						|| '\n' != changeString.charAt(offset + 1))) {
					newLineFlag = true;//next nbsp will be fixed
				// first char after a linebreak
				} else if (newLineFlag) {
					int indent = tracker.getDepth() + affectedDepth;// the ongoing repetitions
					// a line closing a block is indented one level less
					if (indent > 0
							&& TemplateText.isBlockEnd(changeString
									.substring(offset))) {
						indent--;
					}

					// the indentation we are looking for
					int desiredIndent = Math.max(0, indent * tabsize);

					//fix all nbsp's until something else than nbsp is reached
					while (chr >= 0 && TemplateText.isNbsp(c)) {
						if (desiredIndent > 0) {
							tracker.appendChar(c);
						}
						chr = reader.read();
						c = (char) chr;
						desiredIndent--;
						offset++;
					}
					// When the text ends inside leading indent, it is returned with no command for
					// that line.
					if (chr < 0) {
						/*
						 *  end of command string is reached while no other char
						 *  is found
						 */
						return tracker.toString();
					} else if (desiredIndent > 0) {
						String currIndentStr = TemplateText.repeatNbsp(desiredIndent);
						if (null != commands){
							cumulatedOffset += desiredIndent;
							commands.add(new TextRegion(offset, offset, currIndentStr, cumulatedOffset));
						}
						tracker.appendText(currIndentStr);
					} else if (desiredIndent < 0 && commands != null) {
						cumulatedOffset += desiredIndent;
						commands.add(new TextRegion(offset + desiredIndent, offset, "",
								cumulatedOffset));
					}
					newLineFlag = ('\n' == c || '\r' == c);
				}
				tracker.appendChar(c);
				offset++;
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException("Cannot format string.", e);
		}
		return tracker.toString();
	}

}
