/*
 * Adds indentation when a command inserts text ending in a line break, if auto-format is on with
 * format mode "2". It counts block depth with an IndentTracker over the text from just after the
 * last ENDDEFINE (or else ENDAROUND) before the cursor. It then appends depth times indentSize
 * nbsp's to the command text.
 */
package com.velmetia.obf.format;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.xpandpp.ui.XpandppPlugin;

public class NewlineIndentStrategy implements IAutoEditStrategy {
	
	private boolean enabled;
	
	private int indentSize;

	
	public NewlineIndentStrategy(ISourceViewer viewer) {
		IPreferenceStore prefStore = XpandppPlugin.getDefault()
				.getPreferenceStore();
		// format mode "2": indent on new lines only
		enabled = prefStore.getBoolean("xpd++_doAutoFormat")
			&& "2".equals(prefStore.getString("xpd++_formatMode"));
		indentSize = prefStore.getInt("xpd++_autoIndentSize");
	}

	public void customizeDocumentCommand(IDocument document, DocumentCommand cmd) {
		if (!enabled) {			
			return;
		}
		try {
			//beautify command text:
			String content = document.get();
			int offset = 0;
			if (cmd.offset > 0) {
				String textToCursor = content.substring(0, cmd.offset);
				int defIndex = textToCursor.lastIndexOf("ENDDEFINE");
				if (defIndex < 0) {
					defIndex = textToCursor.lastIndexOf("ENDAROUND");
				}
				// A keyword at 0 or none found (-1) gives 0; otherwise tracking starts one past
				// the keyword's start, e.g. ENDDEFINE at 40 gives 41.
				offset = (defIndex <= 0 ? 0 : defIndex + 1);
			}
			// build IndentTracker for text up to cmd.
			IndentTracker tracker = new IndentTracker(content.length() - offset);
			
			if (offset < cmd.offset) {
				tracker.appendText(content.substring(offset, cmd.offset));
			}
			// adjust linebreak indents
			if (cmd.text.endsWith("\n") || cmd.text.endsWith("\r")) {
				int depth = tracker.getDepth();
				// If the text after the insertion point starts with a block end line, the new line
				// gets one level less, e.g. depth 2 with indentSize 4 gives 4 nbsp's instead of 8.
				if (TemplateText.isBlockEnd(content.substring(cmd.offset))) {
					depth--;
				}
				// repeatNbsp returns "" for a negative count, so a depth below zero adds nothing.
				cmd.text += TemplateText.repeatNbsp(depth * indentSize);
			}
		} catch (RuntimeException e) {
			// The command keeps whatever text it had when the exception was thrown.
			UmlLabLogger.getInstance().log("Error while formatting template text.", e);
		}
	}
}
