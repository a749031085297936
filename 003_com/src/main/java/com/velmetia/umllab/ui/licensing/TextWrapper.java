package com.velmetia.umllab.ui.licensing;

import java.io.IOException;
import java.io.StringReader;

/**
 * Short and easy "wordwrap" implementation.
 */
public class TextWrapper {

    /**
     * Split lines that exceed a maximum character count.
     * 
     * @param txt
     * @param maxLineLen
     *            The maximum amount of characters per line.
     * @return "Wordwraped" text
     */
    public static String[] wrapLines(String txt, int maxLineLen) {
        // String.split drops trailing empty lines. A '\r' left over from "\r\n" is removed by the
        // trim below. Each array element is one input line, possibly with '\n' inserted.
        String[] lines = txt.split("\n"); //$NON-NLS-1$
        // Iterate multiple lines:
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l].trim();
            // Result string builder:
            StringBuilder wrappedLine = new StringBuilder(line.length() + 10);
            // The counter:
            int charCount = 0;
            // The lookback position for the previos whitespace in case the word exceeds the max length:
            int lookback = -1;
            // The marker and the current char:
            char current;
            int ci;
            // The text reader iterating over words:
            StringReader textReader = new StringReader(line);
            try {
                while ((ci = textReader.read()) > -1) {
                    current = (char) ci;
                    boolean isHtmlOpenClose = false;
                    // Simpleton html tag jumper:
                    if ('<' == current) {
                        // StringReader ignores the mark limit. The reset returns to just after '<'
                        // when the text is not a short tag.
                        textReader.mark(0);
                        char[] openClose = new char[4];
                        openClose[0] = '<';
                        // Only tags with one or two characters between the brackets, such as "<b>"
                        // or "</b>", are copied without counting toward the line length. Longer
                        // tags count as text.
                        if (textReader.read(openClose, 1, 2) == 2) {
                            if ('>' == openClose[2]) {
                                wrappedLine.append(new String(openClose, 0, 3));
                                isHtmlOpenClose = true;
                            } else if (textReader.read(openClose, 3, 1) == 1 && '>' == openClose[3]) {
                                wrappedLine.append(new String(openClose, 0, 4));
                                isHtmlOpenClose = true;
                            }
                        }
                        if (!isHtmlOpenClose) {
                            textReader.reset();
                        }
                    }
                    if (!isHtmlOpenClose) {
                        wrappedLine.append(current);
                        charCount++;
                    }

                    // Wordwrap limit exceeded:

                    if (charCount > maxLineLen) {
                        // Walks back from the end to the last whitespace. That may be a '\n' from
                        // an earlier break, so only the current line is searched. If current
                        // itself is whitespace, the break goes at the end.
                        char tmp = current;
                        for (lookback = wrappedLine.length(); !Character.isWhitespace(tmp) && lookback > 0; lookback--, tmp = wrappedLine
                                .charAt(lookback - 1)) {
                            ;
                        }
                        if (lookback == wrappedLine.length()) {
                            wrappedLine.append('\n');
                        } else {
                            wrappedLine.insert(lookback, '\n');
                        }
                        // How many characters are left on the new line:
                        charCount = wrappedLine.length() - lookback;

                        // Skip the spaces following the line break:
                        do {
                            // Only ' ' is skipped. The reset puts the first non-space character
                            // back for the next read.
                            textReader.mark(0);
                        } while (textReader.read() == ' ');

                        textReader.reset();
                    }
                }
                lines[l] = wrappedLine.toString();
            } catch (IOException e) {
                // Won't happen
            }
        }
        // All lines look good:
        return lines;
    }

    /**
     * Joins the wrapped lines with newLineMarker, e.g. "a\nb" with "<br>" becomes "a<br>b" when no
     * wrap occurs. The factor 1.2 only sizes the initial buffer.
     */
    public static String wrap(String txt, int maxLineLen, String newLineMarker) {
        StringBuilder sb = new StringBuilder((int) (txt.length() * 1.2));
        boolean first = true;
        for (String e : wrapLines(txt, maxLineLen)) {
            if (!first) {
                sb.append(newLineMarker);
            }
            first = false;
            sb.append(e);
        }
        return sb.toString();
    }

}
