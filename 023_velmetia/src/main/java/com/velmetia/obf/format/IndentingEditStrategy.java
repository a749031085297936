package com.velmetia.obf.format;

import java.util.LinkedList;
import java.util.List;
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

/**
 * Indents while typing (format mode "1"). Indentation consists only of nbsp's, so typed nbsp's are
 * removed and the indent is recomputed from the block depth.
 */
public class IndentingEditStrategy implements IAutoEditStrategy {
	
	private boolean enabled;
	
	private int indentSize;
	
	private ISourceViewer viewer;
	
	private static final Pattern nbspPattern = Pattern
			.compile(TemplateText.NBSP_STRING);
	
	public IndentingEditStrategy(ISourceViewer viewer) {
		this.viewer = viewer;
		IPreferenceStore prefStore = XpandppPlugin.getDefault()
				.getPreferenceStore();
		// format mode "1": indent while typing
		enabled = prefStore.getBoolean("xpd++_doAutoFormat")
			&& "1".equals(prefStore.getString("xpd++_formatMode"));
		indentSize = prefStore.getInt("xpd++_autoIndentSize");
	}

	public void customizeDocumentCommand(IDocument document, DocumentCommand cmd) 
	{
		if (!enabled) {
			return;
		}
		try {
			//beautify command text:
			String content = document.get();
			// delete nonbreakingspaces from new text
			cmd.text = nbspPattern.matcher(cmd.text).replaceAll("");
			//are we deleting nbsp's?
			boolean deletingNbsp = (cmd.text.length() == 0 && cmd.length == 1);
			//find the line start
			int indent = 0;
			int cmdLineStart = -1;
			// Walks back from the command offset to the previous line break, counting leading
			// nbsp's. Any other char resets the count, so indent is nonzero only while the command
			// sits inside the leading indent.
			for (int i = cmd.offset, c = 0; i >= 0; i--) {
				if (i < content.length()) {
					c = content.charAt(i);
					if (TemplateText.isNbsp((char)c)) {
						// The nbsp being deleted is not counted as remaining indent.
						if (i != cmd.offset || !deletingNbsp) {
							indent++;
						}
					} else {
						if (i == cmd.offset || '\n' != c && '\r' != c) {
							indent = 0;
							deletingNbsp = false;
						} else {
							cmdLineStart = i;// offset of line feed char
							break;
						}
					}
				} 
			}
			// Deleting one nbsp of the indent widens the deletion back to the line start. For
			// example, with 4 nbsp's before a deleted nbsp at offset 10, the offset becomes 6 and
			// the length 5. On a CRLF break it likewise starts at the line start.
			if (deletingNbsp) {
				cmd.length += indent;
				cmd.offset -= indent;
			} 
			// When no line break precedes the command, -1 becomes 0.
			cmdLineStart++;// offset of line start
			String textToLineStart = content.substring(0, cmdLineStart);
			// Depth is counted only from just after the last ENDDEFINE, or ENDAROUND if there is
			// none. A match at index 0 counts as not found.
			int defIndex = textToLineStart.lastIndexOf("ENDDEFINE");
			if (defIndex < 0) {
				defIndex = textToLineStart.lastIndexOf("ENDAROUND");
			}
			int docPos = (defIndex <= 0 ? 0 : defIndex + 1);
			IndentTracker affectedTracker = new IndentTracker(
					content.length()-docPos);
			affectedTracker.appendText(textToLineStart.substring(docPos));
			int affectedDepth = affectedTracker.getDepth();
			String affectedString = content.substring(cmdLineStart);
			// A line that closes a block sits one level shallower than its content.
			if (TemplateText.isBlockEnd(affectedString)) {
				affectedDepth--;
			}
			/*
			 * re-indent the line starts inside the command text with
			 * (depth*indentSize) nbsp's.
			 */
			cmd.text = TemplateFormatter.format(cmd.text, null, indentSize,
					affectedDepth, null);

			//adjust indent of the insertion line
			int missingIndent = Math.max(0, affectedDepth * indentSize); 
			int caret = viewer.getTextWidget().getCaretOffset();
			// Missing indent is added at the line start. When the command is itself at the line
			// start, the indent goes into its text; the caret, given where it stands before the
			// change, is shifted past the indent and the typed text.
			if (missingIndent > indent) {
				String indentString = TemplateText.repeatNbsp(missingIndent - indent);
				if (cmdLineStart != cmd.offset) {
					cmd.addCommand(cmdLineStart, 0, indentString, null);
				} else {
					cmd.text = indentString + cmd.text;
					int referenceOffset = caret;
					if (referenceOffset > 0) {
						cmd.caretOffset = referenceOffset;
					}
				}
				cmd.doit = false;
			} else if (missingIndent < indent) {
				
				// Surplus indent is removed from the line start. The caret moves back by that
				// surplus, corrected for the command's own net length change.
				cmd.addCommand(cmdLineStart, indent-missingIndent,
						"", null);
				int referenceOffset = caret + missingIndent - indent
						+ cmd.text.length() - cmd.length;
				cmd.doit = false;
				if (referenceOffset > 0) {
					cmd.caretOffset = referenceOffset;
					cmd.shiftsCaret = false;
				}
			}

			// extend the tracker from cmdLineStart up to the command offset.
			if (cmdLineStart < cmd.offset) {
				affectedTracker
						.appendText(content.substring(cmdLineStart, cmd.offset));
			}

			// adjust linebreak indents
			if (cmd.text.endsWith("\n") || cmd.text.endsWith("\r")) {
				// After a typed line break, the new line gets the depth reached at the command
				// offset, or one less if the text after the cursor closes a block.
				affectedDepth = affectedTracker.getDepth();
				affectedString = content.substring(cmd.offset + cmd.length);
				if (TemplateText.isBlockEnd(affectedString)) {
					affectedDepth--;
				}
				cmd.text += TemplateText
						.repeatNbsp(affectedDepth * indentSize);
			}
			// fully indented replacement string
			affectedTracker.appendText(cmd.text);

			/*
			 * get rid of nbsp's directly following the command on that line as well
			 */
			int lastOffset = cmd.offset + cmd.length;
			int followingNbsp = 0;
			boolean onlyNbsp = true;
			// Only nbsp's directly after the command, up to the first other char on the line, are
			// swallowed into the command.
			for (; lastOffset < document.getLength(); lastOffset++) {
				char c = document.getChar(lastOffset);
				if ('\n' == c || '\r' == c) {
					break;
				}
				if (TemplateText.isNbsp(c) && onlyNbsp) {
					followingNbsp++;
				} else {
					onlyNbsp = false;
				}
			}
			// any following nbsp's found?
			if (followingNbsp > 0) {
				cmd.length += followingNbsp;
			}
			// rest of the line after the command
			if(cmd.offset + cmd.length < lastOffset) {
				affectedTracker
					.appendText(content.substring(cmd.offset + cmd.length, lastOffset));
			}

			affectedString = content.substring(lastOffset);
			/*
			 * unindent the lines after the command and add the changes to
			 * cmd. The preceding text has already been added to affectedTracker.
			 */
			List<TextRegion> cmdLines = new LinkedList<TextRegion>();
			// Lines after the command are re-indented against the depth of all preceding text.
			// Each change becomes an extra command, shifted by lastOffset into document
			// coordinates.
			TemplateFormatter.format(affectedString, cmdLines, indentSize, 0,
					affectedTracker);
			for (TextRegion cmdLine : cmdLines) {
				cmd.addCommand(cmdLine.getStart() + lastOffset,
						(cmdLine.getEnd() - cmdLine.getStart()),
						cmdLine.getReplacement(), null);
			}
			// The plain command stays in effect only if no following line needed changes.
			cmd.doit &= cmdLines.isEmpty();
		} catch (BadLocationException e) {
			UmlLabLogger.getInstance().log("Error while formatting template text.", e);
		}
	}
}
