package com.velmetia.linking;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.velmetia.obf.link.DiagramLink;
import com.velmetia.obf.link.LinkType;
import com.velmetia.obf.link.TextLink;

public class SourceFileLinkHandler extends LinkHandler {

	@Override
	protected boolean isHandled(DiagramLink link) {
		return false;
	}
	
	@Override
	protected void openLink(DiagramLink link) {
		// The cast is outside the try, so a link that is not a TextLink throws here instead of
		// being logged.
		TextLink textLink = (TextLink)link;
		
		int start = textLink.getStartOffset();
		int end = textLink.getEndOffset(); 
		
			
		try {
			IEditorPart part = IDE.openEditorOnFileStore(
					com.velmetia.obf.workbench.WorkbenchAccess
					.getActivePage(),com.velmetia.obf.linkutil.LinkUtil.getFileStore(link.getPath()));
			
			
			// The selection length is end minus start, so offsets 10 and 25 select 15 characters.
			// Editors that are not text editors are only opened.
			if(part instanceof ITextEditor){
				((ITextEditor)part).selectAndReveal(start, end - start);
			}			
		} catch (Exception e) {
			// Opening failures are logged with the path and not rethrown.
			com.velmetia.obf.logging.Logger.getDefault().logError("Error opening source file \"%s\"", e,
					new Object[]{link.getPath()});
		}
	}

	public LinkType getLinkType() {
		return LinkType.FILE_STORE;
	}
}
