package com.velmetia.editor.format;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;

import com.velmetia.text.regions.TextRegion;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.xpandpp.ui.XpandppPlugin;

public class FullFormatStrategy implements IAutoEditStrategy {

	private ISourceViewer viewer;

	private boolean enabled;

	private int indentSize;

	public FullFormatStrategy(ISourceViewer viewer) {
		this.viewer = viewer;
		IPreferenceStore store = XpandppPlugin.getDefault().getPreferenceStore();
		// Active only with auto-format on and format mode "1". Preferences are read once, at
		// construction.
		enabled = store.getBoolean(
				"xpd++_doAutoFormat")
				&& "1".equals(store.getString("xpd++_formatMode"));
		indentSize = store
				.getInt("xpd++_autoIndentSize");
	}

	private static final Pattern NBSP_PATTERN = Pattern.compile(
			FormatUtils.NBSP_STRING);

	public void customizeDocumentCommand(IDocument document,
			DocumentCommand command) {

		if (!enabled)
			return;

		try {
			String docBefore = document.get();

			// remove invisible characters from command text
			Matcher m = NBSP_PATTERN.matcher(command.text);			
			command.text = m.replaceAll("");			

			// find leading whitespace on the line
			boolean backspace = command.text.length() == 0
					&& command.length == 1;
			int docPos = -1;
			int precedingWhiteSpaceCount = 0;
			boolean afterNL = true;			
			// Walks back to the previous line break. Each non-NBSP resets the count, so it ends as
			// the line's leading indent. afterNL stays true only if the line holds nothing but
			// NBSPs up to the caret. Without a line break docPos stays -1, so the line starts at
			// 0.
			for (int i = command.offset; i>=0; i--) {			
				if (i<docBefore.length()){
					char c = docBefore.charAt(i);
					if (FormatUtils.isWhiteSpace(c)) {
						// don't count whitespace before and including the
						// backspace position
						if (i != command.offset || !backspace)
							precedingWhiteSpaceCount++;
					} else {
						if (i != command.offset
								&& ('\n' == c || '\r' == c)) {
							docPos = i;
							break;
						} else {
							precedingWhiteSpaceCount = 0;
							afterNL = false;
						}
					}
				}
			}

			// backspace/delete the whitespace
			if (afterNL && backspace) {
				// also delete the previous newline if the character before the
				// whitespace is a newline
				boolean newline = (docPos > 0 && docBefore.charAt(docPos) == '\n' &&
						docBefore.charAt(docPos - 1) == '\r');
				// Backspacing an NBSP inside pure indent removes the whole indent. With CRLF the
				// range also reaches back over the LF.
				command.length += precedingWhiteSpaceCount
						+ (newline ? 1 : 0);
				command.offset -= precedingWhiteSpaceCount
						+ (newline ? 1 : 0);
			}

			// From here docPos is the start of the current line.
			docPos++;
			String docContentBefore = docBefore.substring(0, docPos);
			// Depth is counted only from the last ENDDEFINE, or from the last ENDAROUND if there
			// is none, so each definition starts at depth 0.
			int defineIndex = docContentBefore.lastIndexOf("ENDDEFINE");
			if (defineIndex < 0) {
				defineIndex = docContentBefore.lastIndexOf("ENDAROUND");
			}
			if (defineIndex <= 0) {
				defineIndex = 0;
			} else {
				defineIndex++;
			}
			
			BlockDepthTracker tracker = new BlockDepthTracker(docBefore.length() - defineIndex);
			tracker.append(docContentBefore.substring(defineIndex));
			
			int originalDepth = tracker.getDepth();			
			
			// check if the first thing in this line is END, NEXT, ELSE, etc.
			String docTail = docBefore.substring(docPos);
			// A line that opens with a block end sits one level shallower.
			if (FormatUtils.isBlockEnd(docTail)) {
				originalDepth--;
			}
						
			// reindent input if necessary and adjust offset of input to account for
			// new indent
			command.text = Reindenter.reindent(command.text, null, indentSize, originalDepth, null);

			// adjust the indent of this line
			int finalIndent = Math.max(0, originalDepth * indentSize);
			int oldCaretOffset = viewer.getTextWidget().getCaretOffset();
			// Example: depth 2, indent size 4 and 3 existing NBSPs insert 5. When inserting at
			// line start, the caret is given where it stands before the change (40) and is shifted
			// past the indent and the typed text, to 46 for one typed character.
			if (finalIndent > precedingWhiteSpaceCount) {
				// add the missing indent at the beginning of the line
				String whiteSpace = FormatUtils.indentString(finalIndent
						- precedingWhiteSpaceCount);
				if (docPos != command.offset) {
					command.addCommand(docPos, 0, whiteSpace, null);
				} else {
					command.text = whiteSpace + command.text;
					int newOffset = oldCaretOffset;
					if (newOffset > 0)
						command.caretOffset = newOffset;
				}
				command.doit = false;
			} else if (finalIndent < precedingWhiteSpaceCount) {
				command.addCommand(docPos, precedingWhiteSpaceCount
						- finalIndent, "", null);
				command.doit = false;

				// Example: 8 existing, target 4, one typed character replacing nothing, caret 50:
				// 50 + 4 - 8 + 1 - 0 = 47.
				int newOffset = oldCaretOffset + finalIndent
						- precedingWhiteSpaceCount + command.text.length()
						- command.length;
				if (newOffset > 0) {
					command.caretOffset = newOffset;
					command.shiftsCaret = false;
				}
			}

			// add the content between the beginning of line and insertion point
			// to the tracker
			if (docPos < command.offset)
				tracker.append(docBefore.substring(docPos, command.offset));

			// indent newline content
			if (command.text.endsWith("\n") || command.text.endsWith("\r")) {

				// check if the first thing in this line is END, NEXT, ELSE,
				// etc.
				originalDepth = tracker.getDepth();
				// A block end right after the caret moves down onto the new line, so that line
				// gets one level less.
				docTail = docBefore.substring(command.offset);
				if (FormatUtils.isBlockEnd(docTail)) {
					originalDepth--;
				}

				command.text += FormatUtils.indentString(originalDepth
						* indentSize);
			}

			// append command text to the tracker
			tracker.append(command.text);

			// find the end of the line after the change
			int lineEnd = command.offset + command.length;
			// Leading NBSPs right after the change are swallowed so the new indent is not doubled.
			int whiteSpaces = 0;
			boolean leadingWs = true;
			for (; lineEnd < document.getLength(); lineEnd++) {
				char c = document.getChar(lineEnd);
				if ('\n' == c || '\r' == c) {
					break;
				} else if (FormatUtils.isWhiteSpace(c) && leadingWs)
					whiteSpaces++;
				else
					leadingWs = false;
			}

			// delete the whitespace directly following the change
			if (whiteSpaces > 0) {
				command.length += whiteSpaces;
			}

			// add the content between the change and the end of line to
			// the tracker
			if (command.offset + command.length < lineEnd)
				tracker.append(docBefore.substring(command.offset
						+ command.length, lineEnd));

			// format the remaining lines of the file
			String docAfter = docBefore.substring(lineEnd);
			// Edits are relative to docAfter, hence the shift by lineEnd. The tracker carries the
			// depth reached at the end of this line.
			List<TextRegion> edits = new LinkedList<TextRegion>();
			Reindenter.reindent(docAfter, edits, indentSize, 0, tracker);
			for (TextRegion edit : edits) {
				command.addCommand(edit.getStart() + lineEnd, edit
						.getEnd()
						- edit.getStart(), edit.getReplacement(), null);
			}

			// prevent document reindent if we have edits
			command.doit &= edits.isEmpty();

		} catch (BadLocationException e) {
			// Only BadLocationException is caught. Changes already made to the command are kept.
			UmlLabLogger.getInstance().log("Error while formatting template text.",
					e, new Object[0]);
		}
	}

}
