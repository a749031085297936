package com.velmetia.linking;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.velmetia.obf.link.DiagramLink;
import com.velmetia.obf.link.LinkType;
import com.velmetia.obf.link.TextLink;

public class TextFileLinkHandler extends LinkHandler {

	@Override
	public boolean isHandled(DiagramLink link) {
		// Requires both the TEXT type and a TextLink instance, because openLink casts to TextLink.
		if (link.getLinkType() == LinkType.TEXT && link instanceof TextLink) {
			return true;
		}
		return false;
	}
	
	public LinkType getLinkType() {
		return LinkType.TEXT;
	}
	
	@Override
	protected void openLink(DiagramLink link) {
		try {
			IEditorPart part = IDE.openEditor(com.velmetia.obf.workbench.WorkbenchAccess
					.getActivePage(), link.getFile());
			
			// Offsets are applied only in text editors; other editors are only opened.
			if(part instanceof ITextEditor){
				TextLink textLink = (TextLink)link;
				int start = textLink.getStartOffset();
				int end = textLink.getEndOffset();

				((ITextEditor)part).selectAndReveal(start, end - start);
			}
			
		} catch (Exception e) {
			// Failures are logged with the path and not rethrown.
			com.velmetia.obf.logging.Logger.getDefault().logError("Error opening source file \"%s\"", e,
					new Object[]{link.getPath()});
		}
	}
}
