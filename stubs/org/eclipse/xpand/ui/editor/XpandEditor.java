/*
 * Stand-in for org.eclipse.xpand.ui.editor.XpandEditor (Xpand UI, not served): a text editor for
 * *.xpt templates with the template partitions, tag colouring and keyword content assist of the
 * configuration and document provider below.
 */
package org.eclipse.xpand.ui.editor;

import org.eclipse.ui.editors.text.TextEditor;

public class XpandEditor extends TextEditor {

	public XpandEditor() {
		setDocumentProvider(new XpandDocumentProvider());
		setSourceViewerConfiguration(new XpandSourceViewerConfiguration(this, getPreferenceStore()));
	}
}
