/*
 * Template editor with text hover switched off; the cast holds because the superclass constructor
 * installs that configuration first.
 */
package com.velmetia.xpand.editor;

public class NoHoverTemplateEditor extends TemplateEditor {
	public NoHoverTemplateEditor() {
		((EditorSourceViewerConfiguration)getSourceViewerConfiguration()).setHoverEnabled(false);
	}
}
