package com.velmetia.linking;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.velmetia.obf.processing.Handler;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;

public class SourceFileLinkHandler extends Handler {

	@Override
	protected boolean accepts(LinkEnd link) {
		return true;
	}
	
	@Override
	protected void perform(LinkEnd link) {
		try {
			IEditorPart part = IDE.openEditorOnFileStore(
					com.velmetia.obf.workbench.UmlLabPlugin
					.getActivePage(),com.velmetia.obf.linking.ResourceUtil.getFileStore(link.getPath()));
			
			
			// The selection length is end minus start, so offsets 10 and 25 select 15 characters.
			// Editors that are not text editors, and document ends without a range, are only opened.
			if(part instanceof ITextEditor && link instanceof LinkRange){
				LinkRange textLink = (LinkRange)link;
				((ITextEditor)part).selectAndReveal(textLink.getStart(), textLink.getEnd() - textLink.getStart());
			}			
		} catch (Exception e) {
			// Opening failures are logged with the path and not rethrown.
			StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Error opening source file \"%s\"", e,
					new Object[]{link.getPath()});
		}
	}

	public ElementType getCategory() {
		return ElementType.DOCUMENT;
	}
}
