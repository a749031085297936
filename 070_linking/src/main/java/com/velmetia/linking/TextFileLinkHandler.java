/*
 * Opens SOURCE range links on their workspace file in that file's default editor and selects the
 * range when the editor is a text editor. Failures to open or select are logged with the link path
 * instead of being thrown.
 */
package com.velmetia.linking;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.velmetia.obf.processing.Handler;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;

public class TextFileLinkHandler extends Handler {

	@Override
	public boolean accepts(LinkEnd link) {
		// Requires both the TEXT type and a LinkRange instance, because openLink casts to LinkRange.
		if (link.getType() == ElementType.SOURCE && link instanceof LinkRange) {
			return true;
		}
		return false;
	}
	
	public ElementType getCategory() {
		return ElementType.SOURCE;
	}
	
	@Override
	protected void perform(LinkEnd link) {
		try {
			// The file comes from link.getFile(), and IDE picks the default editor for it.
			IEditorPart part = IDE.openEditor(com.velmetia.obf.workbench.UmlLabPlugin
					.getActivePage(), link.getFile());
			
			// The cast below relies on accepts having admitted only LinkRange instances.
			if(part instanceof ITextEditor){
				LinkRange textLink = (LinkRange)link;
				int start = textLink.getStart();
				int end = textLink.getEnd();

				((ITextEditor)part).selectAndReveal(start, end - start);
			}
			
		} catch (Exception e) {
			// Failures are logged, and nothing is passed on to the caller.
			StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Error opening source file \"%s\"", e,
					new Object[]{link.getPath()});
		}
	}
}
