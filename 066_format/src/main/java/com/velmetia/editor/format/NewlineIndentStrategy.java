/*
 * When auto-format is on and the format mode preference is "2", text ending in a newline is
 * followed by NBSP indentation of indentSize per block open before the cursor, counted by a
 * BlockDepthTracker.
 */
package com.velmetia.editor.format;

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
		IPreferenceStore store = XpandppPlugin.getDefault().getPreferenceStore();
		enabled = store.getBoolean(
				"xpd++_doAutoFormat")
				&& "2".equals(store.getString("xpd++_formatMode"));
		indentSize = store
				.getInt("xpd++_autoIndentSize");
	}

	public void customizeDocumentCommand(IDocument document,
			DocumentCommand command) {

		if (!enabled)
			return;

		try {
			String docBefore = document.get();

			// Counting starts one character past the last ENDDEFINE before the cursor, or
			// ENDAROUND when no ENDDEFINE occurs. This keeps that closing keyword's « out of the
			// tracker, so each definition starts at depth 0.
			int defineIndex = 0;
			if(command.offset > 0){
				String docContentBefore = docBefore.substring(0, command.offset);			
				defineIndex = docContentBefore.lastIndexOf("ENDDEFINE");
				if (defineIndex < 0) {
					defineIndex = docContentBefore.lastIndexOf("ENDAROUND");
				}
				if (defineIndex <= 0) {
					defineIndex = 0;
				} else {
					defineIndex++;
				}
			}
			
			BlockDepthTracker tracker = new BlockDepthTracker(docBefore.length() - defineIndex);
			if(defineIndex < command.offset)
				tracker.append(docBefore.substring(defineIndex, command.offset));
			
			// indent the new line, one level less before END, NEXT, ELSE, etc. statements
			if (command.text.endsWith("\n") || command.text.endsWith("\r")) {

				int indentDepth = tracker.getDepth();
				String docTail = docBefore.substring(command.offset);
				// The new line starts the text after the cursor, so if that text begins with a
				// block end it goes one level out; depth 2 with size 4 before «ENDIF gives 4
				// NBSPs, and a negative depth gives none.
				if (FormatUtils.isBlockEnd(docTail)) {
					indentDepth--;
				}

				command.text += FormatUtils.indentString(indentDepth * indentSize);
			}

		} catch (RuntimeException e) {
			UmlLabLogger.getInstance().log("Error while formatting template text.",
					e, new Object[0]);
		}
	}
	
}
