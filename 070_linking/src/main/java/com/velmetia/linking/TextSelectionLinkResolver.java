package com.velmetia.linking;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.PlatformUI;

import com.velmetia.obf.link.DiagramLink;
import com.velmetia.obf.link.LinkType;
import com.velmetia.obf.link.TextLink;

/**
 * Turns a text selection in the active editor into a text link covering the selected range.
 */
public class TextSelectionLinkResolver implements LinkResolver {

	public boolean accepts(Object object) {
		return object instanceof ITextSelection;
	}

	public DiagramLink resolve(Object object) {
		ITextSelection selection = (ITextSelection) object;

		TextLink link = new TextLink();
		link.setLinkType(LinkType.TEXT);
		
		IFile file = getActiveFile();
		if (file == null) {
			// A link cannot be built without a file behind the active editor, so this throws.
			throw new RuntimeException();
		}
		
		link.setPath(com.velmetia.obf.linkutil.LinkUtil.getFilePath(file));
		
		int start = selection.getOffset();
		link.setStartOffset(start);
		// Offset 42 with length 8 gives 42 to 50. An empty selection gives equal start and end.
		link.setEndOffset(start + selection.getLength());
		return link;
	}

	private IFile getActiveFile() {
		return (IFile) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActiveEditor().getEditorInput().getAdapter(
						IFile.class);
	}

}
